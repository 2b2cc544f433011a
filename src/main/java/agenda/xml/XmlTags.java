/*
 * Holds a fixed set of string keys as public static final constants in a class that cannot be
 * instantiated, so every caller shares one spelling of each key.
 */
package agenda.xml;

public class XmlTags
{
    public final static String CONEXAO_REF = "ConexaoRef";
    public final static String MODULO = "Modulo";
    public final static String DIR_SAIDA = "DirSaida";
    public final static String DIR_LOG = "DirLog";
    public final static String LOGIN_CLI = "LoginCli";
    public final static String DIR_LOCK = "DirLock";
    public final static String DIR_TMP = "DirTmp";
    public final static String DIR_EXPORTACAO_DW = "DirExportacaoDW";
    /**
     * These three values join words with an underscore, unlike DirExportacaoDW above.
     */
    public final static String DIR_EXPORTACAO_TEXTO = "DirExportacao_Texto";
    public final static String DIR_EXPORTACAO_FTP = "DirExportacao_FTP";
    public final static String DIR_EXPORTACAO_BD = "DirExportacao_BD";
    public final static String COMPATIBILIZAR = "Compatibilizar";
    public final static String REPROCESSAR_ULTIMAS_HORAS = "ReprocessarUltimasHoras";
    /**
     * This value is all lowercase, while every other value here starts with a capital.
     */
    public final static String IP = "ip";
    public final static String HOST_NAME = "HostName";
    public final static String BANCO = "Banco";
    public final static String BANCO_USUARIO = "BancoUsuario";
    public final static String BANCO_SENHA = "BancoSenha";
    public final static String BANCO_URL = "BancoUrl";
    public final static String BANCO_SLEEP_BUSCA = "BancoSleepBusca";
    public final static String PORTA_RMI_1 = "PortaRMI_1";
    public final static String PORTA_RMI_2 = "PortaRMI_2";
    public final static String PORTA_RMI = "PortaRMI";
	public final static String LOG = "Log";
    public final static String DATA_ULTIMA_EXEC = "DataUltimaExec";
    /**
     * The value leaves out the Exec ending of the constant's name, as does the next one.
     */
    public final static String MAXIMO_HISTORICO_EXEC = "MaximoHistorico";
    public final static String MAXIMO_AGENDAS_EXEC = "MaximoAgenda";

    /**
     * Being private, this constructor stops other classes from creating or subclassing the class.
     */
    private XmlTags()
    {
    }
}
