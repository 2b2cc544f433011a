/*
 * Process-wide configuration object, loaded once from an XML file by ConfigXmlReader and cached in
 * a static field for every later caller. Callers must call inicializaPath before the first
 * getInstance, because the file path is built from the stored directory at that first load and
 * never rebuilt. The instance itself holds directories, database login data, RMI host and ports, a
 * log4j level and numeric limits, all filled through setters, three of which parse text into
 * integers.
 */
package agenda.beans.outros;

import agenda.xml.ConfigXmlReader;

import org.apache.log4j.Level;

public class ConfigXml {

	/**
	 * Cached instance; stays null until the first getInstance call, then holds the reader's result
	 * for the life of the class.
	 */
	private static ConfigXml configXML = null;

	/**
	 * Directory prefix for ConfigAgenda.xml, joined to the file name by plain concatenation, so it
	 * needs its own trailing separator, e.g. "conf/" gives "conf/ConfigAgenda.xml".
	 */
	private static String pathConfig = null;

	private String conexaoRef;

	private String dirSaida;

	private String dirLog;

	private String dirLock;

	private String dirTmp;

	private String dirExportacaoDW;

	private String dirExportacaoTexto;

	private String dirExportacaoFTP;

	private String dirExportacaoBD;

	private String loginCli;

	private String bancoUrl;

	private String bancoSenha;

	private String bancoUsuario;

	private int tempoSleepBuscaBD;

	private String Modulo;

	private int reprocessarUltimasHoras = 0;

	private boolean CompatibilizarVersao = false;

	private boolean DataUltimaExecucao = false;

	private String ip;

	private String hostName;

	/**
	 * Defaults to 1099, the standard RMI registry port, when the configuration never calls
	 * setPortaRMI.
	 */
	private int portaRMI = 1099;

	private int rmi1;

	private int rmi2;

	private Level logger;

	private int maximoHistoricosExecutando = 0;

	private int maximoAgendasExecutando = 0;

	public static ConfigXml getInstance() {
		// Reads the file only while no instance is cached; if the path was never set, the
		// concatenation yields "null" followed by the file name.
		if (configXML == null)
			configXML = new ConfigXmlReader(pathConfig
					+ "ConfigAgenda.xml").getConfig();
		return configXML;
	}

	public static void inicializaPath(String path) {
		// Only the first path is kept; later calls are ignored, so the load location cannot change
		// once set.
		if (pathConfig == null)
			pathConfig = path;
	}

	public String getModulo() {
		return Modulo;
	}

	public void setModulo(String modulo) {
		Modulo = modulo;
	}

	public String getBancoUrl() {
		return bancoUrl;
	}

	public void setBancoUrl(String bancoUrl) {
		this.bancoUrl = bancoUrl;
	}

	public String getBancoSenha() {
		return bancoSenha;
	}

	public void setBancoSenha(String bancoSenha) {
		this.bancoSenha = bancoSenha;
	}

	public String getBancoUsuario() {
		return bancoUsuario;
	}

	public void setBancoUsuario(String bancoUsuario) {
		this.bancoUsuario = bancoUsuario;
	}

	public String getLoginCli() {
		return loginCli;
	}

	public void setLoginCli(String loginCli) {
		this.loginCli = loginCli;
	}

	public String getDirLog() {
		return dirLog;
	}

	public void setDirLog(String dirLog) {
		this.dirLog = dirLog;
	}

	public String getDirSaida() {
		return dirSaida;
	}

	public void setDirSaida(String dirSaida) {
		this.dirSaida = dirSaida;
	}

	public String getConexaoRef() {
		return conexaoRef;
	}

	public void setConexaoRef(String conexaoRef) {
		this.conexaoRef = conexaoRef;
	}

	public int getTempoSleepBuscaBD() {
		return tempoSleepBuscaBD;
	}

	public void setTempoSleepBuscaBD(int tempoSleepBuscaBD) {
		this.tempoSleepBuscaBD = tempoSleepBuscaBD;
	}

	public String getDirLock() {
		return dirLock;
	}

	public void setDirLock(String dirLock) {
		this.dirLock = dirLock;
	}

	public String getDirTmp() {
		return dirTmp;
	}

	public void setDirTmp(String dirTmp) {
		this.dirTmp = dirTmp;
	}

	public boolean isCompatibilizarVersao() {
		return CompatibilizarVersao;
	}

	public void setCompatibilizarVersao(boolean compatibilizarVersao) {
		CompatibilizarVersao = compatibilizarVersao;
	}

	public int getReprocessarUltimasHoras() {
		return reprocessarUltimasHoras;
	}

	public void setReprocessarUltimasHoras(int reprocessarUltimasHoras) {
		this.reprocessarUltimasHoras = reprocessarUltimasHoras;
	}

	public String getDirExportacaoDW() {
		return dirExportacaoDW;
	}

	public void setDirExportacaoDW(String dirExportacaoDW) {
		this.dirExportacaoDW = dirExportacaoDW;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getDirExportacaoTexto() {
		return dirExportacaoTexto;
	}

	public void setDirExportacaoTexto(String dirExportacaoTexto) {
		this.dirExportacaoTexto = dirExportacaoTexto;
	}

	public String getDirExportacaoFTP() {
		return dirExportacaoFTP;
	}

	public void setDirExportacaoFTP(String dirExportacaoFTP) {
		this.dirExportacaoFTP = dirExportacaoFTP;
	}

	public String getDirExportacaoBD() {
		return dirExportacaoBD;
	}

	public void setDirExportacaoBD(String dirExportacaoBD) {
		this.dirExportacaoBD = dirExportacaoBD;
	}

	public int getRmi1() {
		return rmi1;
	}

	/**
	 * Parses the text as a decimal int, e.g. "2001" becomes 2001; non-numeric or null text makes
	 * Integer.parseInt throw NumberFormatException and leaves the old value in place.
	 */
	public void setRmi1(String rmi1) {
		this.rmi1 = Integer.parseInt(rmi1);
	}

	public int getRmi2() {
		return rmi2;
	}

	public void setRmi2(String rmi2) {
		this.rmi2 = Integer.parseInt(rmi2);
	}

	public Level getLogger() {
		return logger;
	}

	public void setLogger(Level logger) {
		this.logger = logger;
	}

	public int getPortaRMI() {
		return portaRMI;
	}

	/**
	 * Same parsing rule as setRmi1: a successful parse replaces the 1099 default, a failed one
	 * throws and keeps the current port.
	 */
	public void setPortaRMI(String portaRMI) {
		this.portaRMI = Integer.parseInt(portaRMI);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isDataUltimaExecucao() {
		return DataUltimaExecucao;
	}

	public void setDataUltimaExecucao(boolean dataUltimaExecucao) {
		DataUltimaExecucao = dataUltimaExecucao;
	}

	public int getMaximoHistoricosExecutando() {
		return maximoHistoricosExecutando;
	}

	public void setMaximoHistoricosExecutando(int maximoHistoricosExecutando) {
		this.maximoHistoricosExecutando = maximoHistoricosExecutando;
	}

	public int getMaximoAgendasExecutando() {
		return maximoAgendasExecutando;
	}

	public void setMaximoAgendasExecutando(int maximoAgendasExecutando) {
		this.maximoAgendasExecutando = maximoAgendasExecutando;
	}

}
