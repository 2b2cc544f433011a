/*
 * Builds a ConfigXml from an XML configuration file by walking its DOM tree depth first. It copies
 * the trimmed text of each element whose name matches, ignoring case, one of the XmlTags constants
 * into the matching setter. The constructor loads the file and runs the whole walk, so getConfig
 * returns a filled object as soon as construction succeeds. Tags are matched at any depth, and
 * when a tag repeats, the later element in document order overwrites the earlier value. A failure
 * on one element is printed, and the walk moves on to that element's next sibling.
 */
package agenda.xml;

import agenda.beans.outros.ConfigXml;

import org.apache.log4j.Level;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigXmlReader
{

    /**
     * Created in the constructor before the walk starts; recursiveXML writes into it, and
     * getConfig hands out this same instance.
     */
    private ConfigXml config;

    public ConfigXmlReader(String arquivo)
    {

        try
        {
            Node node = XmlDomFactory.loadXmlFile(arquivo);
            this.config = new ConfigXml();
            this.recursiveXML(node);
        }
        catch(Exception e)
        {
            // A failure to load or walk the file ends construction here, with the file name and
            // the cause in the message; errors on single elements are instead caught inside
            // recursiveXML and do not reach this point.
            throw new RuntimeException("Erro ao ler o arquivo de configuracao " + arquivo + ": " + e.getMessage(), e);
        }
    }

    /**
     * Each child is tested against every tag in turn, not as an else chain, and is then visited
     * recursively if it has children, so the children of a matching element are searched as well.
     */
    private void recursiveXML(Node no)
    {
        NodeList list = no.getChildNodes();

        for(int i = 0; i < list.getLength(); i++)
        {
            // The catch is per child. For example, a blank numeric element makes getValor return
            // null and parseInt throw; the trace is printed, and the remaining checks and the
            // recursion are skipped for that child only.
            try
            {
                Node n = list.item(i);

                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_SAIDA))
                {
                    this.config.setDirSaida(getValor(n));
                }
                if(n.getNodeName().equalsIgnoreCase(XmlTags.CONEXAO_REF))
                {
                    this.config.setConexaoRef(getValor(n));
                }
                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_LOG))
                {
                    this.config.setDirLog(getValor(n));
                }
                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_TMP))
                {
                    this.config.setDirTmp(getValor(n));
                }
                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_EXPORTACAO_DW))
                {
                    this.config.setDirExportacaoDW(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_EXPORTACAO_TEXTO))
                {
                    this.config.setDirExportacaoTexto(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_EXPORTACAO_FTP))
                {
                    this.config.setDirExportacaoFTP(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_EXPORTACAO_BD))
                {
                    this.config.setDirExportacaoBD(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.IP))
                {
                    this.config.setIp(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.HOST_NAME))
                {
                    this.config.setHostName(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.COMPATIBILIZAR))
                {
                	// Boolean.parseBoolean yields true only for the text true in any case; any
                	// other text, null included, gives false.
                	this.config.setCompatibilizarVersao(Boolean.parseBoolean(getValor(n)));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.REPROCESSAR_ULTIMAS_HORAS))
                {
                    this.config.setReprocessarUltimasHoras(Integer.parseInt(getValor(n)));
                }
                         
                if(n.getNodeName().equalsIgnoreCase(XmlTags.LOGIN_CLI))
                {
                    this.config.setLoginCli(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.BANCO_SLEEP_BUSCA))
                {
                	this.config.setTempoSleepBuscaBD(Integer.parseInt(getValor(n)));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.DIR_LOCK))
                {
                	this.config.setDirLock(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.PORTA_RMI_1))
                {
                    this.config.setRmi1(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.PORTA_RMI_2))
                {
                    this.config.setRmi2(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.PORTA_RMI))
                {
                    this.config.setPortaRMI(getValor(n));
                }

                // Level names are matched case-insensitively; a blank element or an unlisted name
                // such as trace falls back to INFO.
                if(n.getNodeName().equalsIgnoreCase(XmlTags.LOG))
                {

                    if(getValor(n) == null)
                        this.config.setLogger(Level.INFO);
                    else
                    if((getValor(n).toLowerCase()).equals("debug"))
                        this.config.setLogger(Level.DEBUG);
                    else
                    if((getValor(n).toLowerCase()).equals("info"))
                        this.config.setLogger(Level.INFO);
                    else
                    if((getValor(n).toLowerCase()).equals("error"))
                        this.config.setLogger(Level.ERROR);
                    else
                    if((getValor(n).toLowerCase()).equals("fatal"))
                        this.config.setLogger(Level.FATAL);
                    else
                    if((getValor(n).toLowerCase()).equals("warn"))
                        this.config.setLogger(Level.WARN);
                    else
                        this.config.setLogger(Level.INFO);
                }

                // User, password and URL are read only from the direct children of this element;
                // the recursive visit below still walks those children afterwards.
                if(n.getNodeName().equalsIgnoreCase(XmlTags.BANCO))
                {
                    NodeList bd = n.getChildNodes();

                    for(int j = 0; j < bd.getLength(); j++)
                    {
                        Node cdb = bd.item(j);
                        if(cdb.getNodeName().equalsIgnoreCase(XmlTags.BANCO_USUARIO))
                        {
                            this.config.setBancoUsuario(getValor(cdb));
                        }


                        if(cdb.getNodeName().equalsIgnoreCase(XmlTags.BANCO_SENHA))
                        {
                            this.config.setBancoSenha(getValor(cdb));
                        }


                        if(cdb.getNodeName().equalsIgnoreCase(XmlTags.BANCO_URL))
                        {
                            this.config.setBancoUrl(getValor(cdb));
                        }

                    }
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.DATA_ULTIMA_EXEC))
                {
                    this.config.setDataUltimaExecucao(Boolean.parseBoolean(getValor(n)));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.MODULO))
                {
                    this.config.setModulo(getValor(n));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.MAXIMO_HISTORICO_EXEC))
                {
                    // new Integer throws NumberFormatException on null or non-numeric text; the
                    // per-child catch absorbs it and leaves the previous value in place.
                    this.config.setMaximoHistoricosExecutando(new Integer(getValor(n)));
                }

                if(n.getNodeName().equalsIgnoreCase(XmlTags.MAXIMO_AGENDAS_EXEC))
                {
                    this.config.setMaximoAgendasExecutando(new Integer(getValor(n)));
                }




                // Text nodes have no children, so recursion stops at elements that hold only text.
                if(n.hasChildNodes())
                {
                    recursiveXML(n);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never null after a successful construction, since the field is set before the walk and the
     * constructor throws on any failure.
     */
    public ConfigXml getConfig()
    {
        return this.config;
    }

    /**
     * Returns the trimmed text content of the whole element, descendants included, once a direct
     * text child is found. getTextContent is called on n, not on the child, so every pass of the
     * loop sees the same value. An element holding "  debug " yields "debug", while
     * whitespace-only text or no text child yields null.
     */
    private String getValor(Node n)
    {
        String valor;
        NodeList texts = n.getChildNodes();

        for(int j = 0; j < texts.getLength(); j++)
        {
            Node text = texts.item(j);

            if(text.getNodeType() == Node.TEXT_NODE)
            {
                valor = n.getTextContent();
                if((valor != null) && !(valor.trim().equals("")))
                    return valor.trim();
            }
        }

        return null;
    }
}
