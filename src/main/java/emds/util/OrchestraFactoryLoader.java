/*
 * Creates new StAX input and output factories through the standard lookup of XMLInputFactory and
 * XMLOutputFactory; the class holds no state and is not instantiated.
 */
package emds.util;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * Creates the StAX factories of the platform.
 */
public class OrchestraFactoryLoader {

	private OrchestraFactoryLoader() {
	}

	public static XMLInputFactory newXMLInputFactory() {
		// Each call builds a new factory, so configuring one does not affect another caller's.
		return XMLInputFactory.newFactory();
	}

	public static XMLOutputFactory newXMLOutputFactory() {
		return XMLOutputFactory.newFactory();
	}
}
