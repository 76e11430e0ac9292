package emds.epi.impl.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.communicationengine.MessageFiles;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.type.BaseType;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleType;

import java.io.StringReader;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Base of the classes compiled from the Java expressions and scripts of process models: converts
 * the variables into the types of their parameters and offers the functions the code may call
 * (text, xpath).
 */
public abstract class CompiledCode {

	/**
	 * Set after construction. While it is null, xpath resolves no prefixes.
	 */
	private List<NamespaceDeclaration> namespaceContext;

	void setNamespaceContext(List<NamespaceDeclaration> namespaceContext) {
		this.namespaceContext = namespaceContext;
	}

	/**
	 * Converts the value of a variable into the Java class of its type (a simple type also from its
	 * text form); other values are returned as they are.
	 *
	 * @param typename the name of the type of the variable (PropertyTypes), or null
	 */
	protected static Object value(Object value, String typename) {
		return convert(value, typename == null ? null : PropertyTypes.lookup(typename));
	}

	static Object convert(Object value, BaseType type) {
		// A null value, an untyped value, or a value already of the type's Java class passes
		// unchanged.
		if (value == null || type == null || PropertyTypes.getJavaType(type).isInstance(value)) {
			return value;
		}
		if (type instanceof SimpleType) {
			// The value is parsed from its text form: the Integer 42 is parsed from "42".
			return ((SimpleType) type).parse(String.valueOf(value));
		}
		// Other mismatches are returned unchanged, and the cast in the generated code then fails.
		return value;
	}

	/**
	 * @return the content of the message as text; the text form of any other value; null for null
	 */
	protected static String text(Object message) throws EpiBaseException {
		if (message instanceof Message) {
			return MessageFiles.getText((Message) message);
		}
		return message == null ? null : String.valueOf(message);
	}

	/**
	 * @return the string value of the XPath over the XML message (or XML text); the prefixes are
	 *         those of the namespace declarations of the flow object
	 */
	protected String xpath(Object message, String path) throws Exception {
		Document document = null;
		if (message instanceof Message) {
			// The DOM is used where the message offers one. The representation is closed when this
			// block ends.
			try (DOMRepresentation representation = ((Message) message).getContent(DOMRepresentation.class)) {
				if (representation != null) {
					document = representation.getDocument();
				}
			}
		}
		// Otherwise the text of the message, or the text form of any other value, is parsed as
		// XML.
		if (document == null) {
			document = XMLHelper.getDocumentBuilder().parse(new InputSource(new StringReader(text(message))));
		}
		// XPath objects may not be shared between threads, so each call makes its own.
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (namespaceContext != null) {
			BasicNamespaceContext context = new BasicNamespaceContext();
			for (NamespaceDeclaration declaration : namespaceContext) {
				context.addNamespace(declaration.getPrefix(), declaration.getNamespaceURI());
			}
			xpath.setNamespaceContext(context);
		}
		return xpath.evaluate(path, document);
	}
}
