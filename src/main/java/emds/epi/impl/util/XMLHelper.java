package emds.epi.impl.util;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Reading and writing of XML documents.
 */
public final class XMLHelper {

	private static final DocumentBuilderFactory BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

	static {
		// Namespace aware parsing gives elements a local name and namespace URI. Without it
		// DOMStructuredValue falls back to the tag name.
		BUILDER_FACTORY.setNamespaceAware(true);
	}

	private XMLHelper() {
	}

	/**
	 * Returns a new namespace aware document builder (builders are not thread safe).
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		// The factory is shared and not thread safe, so builders are made one at a time.
		synchronized (BUILDER_FACTORY) {
			return BUILDER_FACTORY.newDocumentBuilder();
		}
	}

	/**
	 * Writes the node as XML to the stream.
	 *
	 * @param encoding   encoding of the output, declared in the XML declaration
	 * @param indent     true to indent the output
	 * @param version    XML version of the declaration
	 * @param standalone "yes" or "no", the standalone value of the declaration
	 */
	public static void writeNode(OutputStream out, Node node, String encoding, boolean indent, String version,
			String standalone) throws TransformerException {
		// A transformer is not thread safe either, so each call gets a new one. The stream is
		// written to but not closed.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		transformer.setOutputProperty(OutputKeys.VERSION, version);
		transformer.setOutputProperty(OutputKeys.STANDALONE, standalone);
		transformer.transform(new DOMSource(node), new StreamResult(out));
	}
}
