package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.DOMReader;
import emds.webservice.transformer.XMLStreamEmitter;

/**
 * XML mapping of a Java type: writes a value as the content of the current element and reads it
 * back from the content of an element.
 */
public interface WSType {

	/**
	 * Writes only the element's content; in TypeAnalyzer, writeElement opens and closes the
	 * element and marks null.
	 */
	void writeObject(XMLStreamEmitter emitter, Object value) throws WSException;


	Object readObject(DOMReader reader) throws WSException;
}
