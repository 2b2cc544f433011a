package agenda.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * Carrega um arquivo XML em memoria (DOM).
 */
public class XmlDomFactory
{
    public static Node loadXmlFile(String arquivo) throws Exception
    {
        // Default factory settings, so the DOM is built without namespace awareness.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(arquivo));
    }
}
