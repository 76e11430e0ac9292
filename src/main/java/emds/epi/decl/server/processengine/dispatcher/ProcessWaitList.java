package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.TokenReference;

import javax.xml.namespace.QName;

/**
 * Tokens waiting for events sent to a recipient.
 */
public interface ProcessWaitList {

	/**
	 * Adds the token to those waiting for events sent to the recipient.
	 */
	void addProcessToWaitList(QName recipient, TokenReference processToken) throws TechnicalException;

	/**
	 * Removes the token from the recipient's waiting tokens.
	 */
	void removeProcessFromWaitList(QName recipient, TokenReference processToken) throws TechnicalException;

	/** @return the tokens waiting for the recipient */
	TokenReferenceIterator getIterator(QName recipient) throws TechnicalException;
}
