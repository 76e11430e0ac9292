package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.process.Expression;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the model classes read from a scenario file: keeps the attributes of the object's
 * element, reads typed values from them, and reads the children of elements.
 */
abstract class ModellObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the attribute values are kept, not the DOM element, so the object serializes without
	 * the document tree.
	 */
	private final Map<String, String> attributes = new HashMap<String, String>();

	ModellObject(Element element) {
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			// The key is the node name as written, prefix included, so lookups must use the same
			// spelling.
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
	}

	/**
	 * @return the attribute, or null when it is missing
	 */
	String text(String name) {
		return attributes.get(name);
	}

	String text(String name, String defaultValue) {
		String value = attributes.get(name);
		return value != null ? value : defaultValue;
	}

	boolean bool(String name, boolean defaultValue) {
		String value = attributes.get(name);
		// Any value other than "true" (in any case) gives false, not the default.
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	int number(String name, int defaultValue) {
		String value = attributes.get(name);
		// A value that is not an integer throws NumberFormatException, not ConfigurationException.
		return value != null ? Integer.parseInt(value.trim()) : defaultValue;
	}

	/**
	 * @return the attribute in the form <code>{namespace}localPart</code> as a QName, or null
	 */
	QName qname(String name) {
		String value = attributes.get(name);
		return value != null ? QName.valueOf(value.trim()) : null;
	}

	/**
	 * @return the constant of the enum named by the attribute, or the default
	 */
	<E extends Enum<E>> E constant(String name, E defaultValue) {
		String value = attributes.get(name);
		// The default must not be null, since its class names the enum. Names are case-sensitive,
		// and an unknown one throws IllegalArgumentException.
		return value != null ? Enum.valueOf(defaultValue.getDeclaringClass(), value.trim()) : defaultValue;
	}

	/**
	 * Reads a duration given as "&lt;amount&gt; &lt;unit&gt;", e.g. "30 SECOND" (the unit is one of
	 * {@link TimeUnit}, SECOND when left out).
	 *
	 * @return the duration, or null when the attribute is missing
	 */
	Duration duration(String name) {
		String value = attributes.get(name);
		if (value == null) {
			return null;
		}
		// "30 SECOND" splits into 30 and SECOND, and "45" gives 45 SECOND. Parts after the unit
		// are ignored.
		String[] parts = value.trim().split("\\s+");
		return new Duration(Integer.parseInt(parts[0]), parts.length > 1 ? TimeUnit.valueOf(parts[1]) : TimeUnit.SECOND);
	}

	/**
	 * @param name element name of the children, null for all
	 * @return the child elements of the element, in document order
	 */
	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Compares the local name, so a namespace prefix on the child does not matter.
			if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/**
	 * @return the first child element of the name, or null
	 */
	static Element child(Element parent, String name) {
		List<Element> result = children(parent, name);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * @return the trimmed text of the first child element of the name, or null
	 */
	static String childText(Element parent, String name) {
		Element child = child(parent, name);
		return child != null ? child.getTextContent().trim() : null;
	}

	/**
	 * Reads one expression per child element of the name (its text).
	 *
	 * @return the expressions, or null when there is no such child
	 */
	static List<Expression> expressions(Element parent, String name) {
		List<Element> elements = children(parent, name);
		// Null rather than an empty list, so callers can tell an absent part from an empty one.
		if (elements.isEmpty()) {
			return null;
		}
		List<Expression> result = new ArrayList<Expression>();
		for (Element element : elements) {
			result.add(new ModellParts.ExpressionImpl(element.getTextContent().trim()));
		}
		return result;
	}

	/**
	 * @return the attribute of the element
	 * @throws ConfigurationException when it is missing
	 */
	static String required(Element element, String name) throws ConfigurationException {
		// Needed because getAttribute returns "" for a missing attribute. An empty value passes
		// this check.
		if (!element.hasAttribute(name)) {
			throw new ConfigurationException("Element <" + element.getLocalName() + "> lacks the attribute '" + name + "'");
		}
		return element.getAttribute(name);
	}
}
