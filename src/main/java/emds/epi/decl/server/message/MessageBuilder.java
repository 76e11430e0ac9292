package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Builds a new message (see {@link MessageStore#getMessageBuilder}); the subtypes say how the
 * content is given.
 */
public interface MessageBuilder {

	/**
	 * Returns the message built.
	 */
	Message getMessage() throws EpiBaseException;

	/**
	 * Frees the resources of the builder.
	 */
	void close() throws EpiBaseException;
}
