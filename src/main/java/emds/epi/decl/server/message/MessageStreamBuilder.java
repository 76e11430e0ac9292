package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Builds a message from XML text.
 */
public interface MessageStreamBuilder extends MessageBuilder {

	/**
	 * Parses the XML text of the stream into the message content.
	 */
	void buildMessageContentFromXMLStream(InputStream xmlStream) throws EpiBaseException;
}
