package emds.epi.decl.server.baseservices;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of the server configuration: wraps a DOM element and gives its attributes, child
 * elements and text.
 */
public class ConfigurationElement {
	private final Element element;


	/**
	 * The element must not be null, because every method dereferences it.
	 */
	public ConfigurationElement(Element element) {
		this.element = element;
	}


	/**
	 * Returns the value of the attribute, or null when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return getAttribute(name, null);
	}


	/**
	 * Returns the value of the attribute, or the default value when the element has no such
	 * attribute.
	 */
	public String getAttribute(String name, String defaultValue) {
		// DOM getAttribute returns an empty string for a missing attribute, so presence is checked
		// first to tell a missing value from an empty one.
		if (!element.hasAttribute(name)) {
			return defaultValue;
		}
		return element.getAttribute(name);
	}


	public boolean hasAttribute(String name) {
		return element.hasAttribute(name);
	}


	/**
	 * Returns the first child element with the given name, or null when there is none.
	 */
	public ConfigurationElement getChild(String name) {
		List<ConfigurationElement> children = getChildElements(name);
		return children.isEmpty() ? null : children.get(0);
	}


	/**
	 * Returns all child elements with the given name in document order.
	 */
	public List<ConfigurationElement> getChildElements(String name) {
		List<ConfigurationElement> result = new ArrayList<ConfigurationElement>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only direct element children count, so text, comments and deeper elements are
			// skipped. getNodeName includes any prefix, so the name must match as written in the
			// document.
			if (node instanceof Element && name.equals(node.getNodeName())) {
				result.add(new ConfigurationElement((Element) node));
			}
		}
		return result;
	}


	/**
	 * Returns the trimmed text of the first child element with the given name, or null when there
	 * is no such child.
	 */
	public String getChildContent(String name) {
		ConfigurationElement child = getChild(name);
		if (child == null) {
			return null;
		}
		// getTextContent joins the text of nested elements too, and only the outer whitespace is
		// trimmed.
		return child.element.getTextContent().trim();
	}
}
