package emds.mapping.data;

import emds.util.type.SimpleType;

import javax.xml.namespace.QName;

/**
 * A node (element) of structured message content.
 */
public interface StructuredNode {

	QName getName();


	NodeIterator getChildren();


	/**
	 * Returns the text of the node converted to the given type (the text itself when the type is
	 * null), or the default value when the node has no text.
	 */
	Object getNodeValue(SimpleType type, Object defaultValue) throws Exception;
}
