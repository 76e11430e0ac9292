package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * Receives the signals of an abonement (EnterpriseServiceRegistry.registerAbonement or
 * subscribeToTopic).
 */
public interface AbonementObserver {

	/** Identifies the observer; removeAbonment and unsubscribeFromTopic name it by this handle. */
	QName getObserverHandle();

	/**
	 * Called when the observer is registered; removed is called when it is taken off again.
	 */
	void registered();

	void removed();

	void onEventReceived(ServiceEvent serviceEvent) throws EpiBaseException;
}
