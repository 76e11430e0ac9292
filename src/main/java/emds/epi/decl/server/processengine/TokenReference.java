package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

import java.io.Serializable;

/**
 * Serializable handle to one token of a process instance, as kept in wait lists, queues and timer
 * jobs.
 */
public interface TokenReference extends Serializable {

	/**
	 * Process instance that the referenced token belongs to.
	 */
	ProcessReference getProcessReference();

	/**
	 * Identifier of the token within its process instance.
	 */
	String getTokenIdentifier();

	/** @return the referenced token, loaded through its process instance */
	ProcessToken getToken() throws EpiBaseException;

	/** @return true while the referenced token still exists in its process */
	boolean isStillActive() throws EpiBaseException;

	/** @return text form of the reference from which it can be rebuilt */
	String getUniqueIdentifier();

	/**
	 * Process model of the process instance that holds the token.
	 */
	Reference<ProcessModell> getProcessModell();

	boolean isVolatile();

	int getPriority();

	/** @return revision of the token at the time the reference was taken */
	long getRevisionIdentifier();

	/**
	 * Time at which the reference was taken.
	 */
	long getReferenceTimestamp();
}
