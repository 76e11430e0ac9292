/*
 * Wraps each StAX call so that an XMLStreamException surfaces as a WSException naming the element
 * or attribute that failed. Each startElement needs one matching endElement, which closes the
 * element opened last.
 */
package emds.webservice.transformer;

import emds.webservice.factory.WSException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the elements of mapped objects to a StAX writer.
 */
public class XMLStreamEmitter {

	private final XMLStreamWriter writer;


	public XMLStreamEmitter(XMLStreamWriter writer) {
		this.writer = writer;
	}


	/**
	 * Starts an element; an empty namespace writes an unqualified element.
	 */
	public void startElement(String namespace, String localName) throws WSException {
		try {
			if (namespace == null || namespace.isEmpty()) {
				writer.writeStartElement(localName);
			}
			else {
				// The empty prefix plus writeDefaultNamespace declares the namespace as default on
				// this element itself, so each namespaced element carries its own xmlns.
				writer.writeStartElement("", localName, namespace);
				writer.writeDefaultNamespace(namespace);
			}
		}
		catch (XMLStreamException e) {
			throw new WSException("Failed to write element " + localName, e);
		}
	}


	public void attribute(String name, String value) throws WSException {
		try {
			// Valid only right after startElement, before any text or child element.
			writer.writeAttribute(name, value);
		}
		catch (XMLStreamException e) {
			throw new WSException("Failed to write attribute " + name, e);
		}
	}


	public void text(String text) throws WSException {
		try {
			writer.writeCharacters(text);
		}
		catch (XMLStreamException e) {
			throw new WSException("Failed to write text", e);
		}
	}


	public void endElement() throws WSException {
		try {
			writer.writeEndElement();
		}
		catch (XMLStreamException e) {
			throw new WSException("Failed to end element", e);
		}
	}
}
