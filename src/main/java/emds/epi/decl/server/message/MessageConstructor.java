package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Builds an XML message element by element.
 */
public interface MessageConstructor extends MessageBuilder {

	/**
	 * Sets the prefixes used for the namespaces of the elements.
	 */
	void setNamespaceContext(NamespaceContext namespaceContext);

	/**
	 * Opens an element (with the attributes given, may be null); the next elements are its
	 * children until {@link #closeElement()}.
	 */
	void createElement(QName name, Map<String, String> attributes) throws EpiBaseException;

	/**
	 * Adds an element holding the value as text.
	 */
	void addSimpleElement(QName name, Object value) throws EpiBaseException;

	/**
	 * Closes the element last opened by createElement; each createElement needs one closeElement
	 * for the elements to nest as XML.
	 */
	void closeElement() throws EpiBaseException;
}
