/*
 * Exposes a DOM element tree through the StructuredValue and StructuredNode interfaces. getRoot
 * wraps the root element in a new DOMNode on each call. A node's children come from an iterator
 * that follows sibling links and skips non-element nodes such as text and comments. Values are
 * parsed from the element's whole text content.
 */
package emds.mapping.data;

import emds.util.type.SimpleType;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Structured value over a DOM element.
 */
public class DOMStructuredValue implements StructuredValue {

	private final Element root;


	public DOMStructuredValue(Element root) {
		this.root = root;
	}


	@Override
	public StructuredNode getRoot() {
		return new DOMNode(root);
	}


	/**
	 * A DOM tree holds no resources.
	 */
	@Override
	public void close() {
	}


	private static class DOMNode implements StructuredNode {

		private final Element element;


		DOMNode(Element element) {
			this.element = element;
		}


		@Override
		public QName getName() {
			// An element from a parser without namespace support has no local name, so the tag
			// name is used instead. A missing namespace becomes "", which QName reads as no
			// namespace.
			String localName = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
			return new QName(element.getNamespaceURI() != null ? element.getNamespaceURI() : "", localName);
		}


		@Override
		public NodeIterator getChildren() {
			return new NodeIterator() {

				// The first child element is looked up when the iterator is made, so hasNext only
				// has to test for null.
				private Node nextNode = nextElement(element.getFirstChild());


				@Override
				public boolean hasNext() {
					return nextNode != null;
				}


				@Override
				public StructuredNode next() {
					Element current = (Element) nextNode;
					nextNode = nextElement(current.getNextSibling());
					return new DOMNode(current);
				}
			};
		}


		@Override
		public Object getNodeValue(SimpleType type, Object defaultValue) throws Exception {
			String text = element.getTextContent();
			if (text == null || text.isEmpty()) {
				return defaultValue;
			}
			return type != null ? type.parse(text) : text;
		}


		private static Node nextElement(Node node) {
			while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
			}
			return node;
		}
	}
}
