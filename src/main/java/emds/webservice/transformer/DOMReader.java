package emds.webservice.transformer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads mapped objects from a DOM tree; positioned on one element.
 */
public class DOMReader {

	private final String namespace;

	private final Element element;


	/**
	 * Creates a reader on the document element; namespace is the namespace of the mapped elements
	 * (the empty string for none).
	 */
	public DOMReader(String namespace, Document document) {
		this(namespace, document.getDocumentElement());
	}


	private DOMReader(String namespace, Element element) {
		this.namespace = namespace;
		this.element = element;
	}


	public String getName() {
		// Elements from a parser that is not namespace aware have no local name, so the tag name
		// is used.
		return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
	}


	public String getText() {
		return element.getTextContent();
	}


	/**
	 * Returns the value of the attribute, or null when the element does not have it.
	 */
	public String getAttribute(String name) {
		// DOM getAttribute returns "" for a missing attribute; hasAttribute tells absent apart
		// from empty.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}


	/**
	 * Returns readers on the child elements of the mapped namespace, in document order.
	 */
	public List<DOMReader> getChildren() {
		List<DOMReader> children = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text, comments and other non-element nodes are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// An element in no namespace counts as "", so it matches a reader created with "".
				String childNamespace = node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
				if (childNamespace.equals(namespace)) {
					// Children keep the reader's namespace, so the whole tree is read in one
					// namespace.
					children.add(new DOMReader(namespace, (Element) node));
				}
			}
		}
		return children;
	}
}
