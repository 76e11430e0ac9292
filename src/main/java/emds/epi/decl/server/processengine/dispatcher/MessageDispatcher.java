package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.TokenReference;

import javax.xml.namespace.QName;

/**
 * The message dispatcher service ("MessageDispatcher"): hands each incoming event to the triggers
 * registered for its sender, and keeps the tokens that wait for events in wait lists.
 */
public interface MessageDispatcher extends Service {

	/** Registers a trigger under its sender. */
	void registerTriggger(ProcessTrigger trigger) throws EpiBaseException;

	/** Removes the triggers with the identifier registered under the sender. */
	void unRegisterTrigger(QName sender, QName identifier) throws EpiBaseException;

	/** Hands the event to every trigger registered for its sender. */
	void onEventOccured(FiredEvent firedEvent) throws EpiBaseException;

	/** Chooses the wait list (volatile or persistent) of a recipient; must precede the calls below. */
	void registerQualityOfService(QName recipient, QualityOfService qos);

	void addProcessToWaitList(QName recipient, TokenReference processToken) throws TechnicalException;

	void removeProcessFromWaitList(QName recipient, TokenReference processToken) throws TechnicalException;

	/** @return the tokens waiting for the recipient */
	TokenReferenceIterator getIterator(QName recipient) throws TechnicalException;
}
