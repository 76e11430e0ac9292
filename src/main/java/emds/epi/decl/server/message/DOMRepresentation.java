package emds.epi.decl.server.message;

import org.w3c.dom.Document;

/**
 * The content of an XML message as a DOM document.
 */
public interface DOMRepresentation extends ContentRepresentation {

	/**
	 * Returns the XML content as a DOM document.
	 */
	Document getDocument();
}
