// Stand-in for the alert server's declarations (outside code that cannot be had): publishes alert variables to subscribers.
package ixvarex.alert.server.decl;

import ixvarex.alert.decl.VariableReference;

import java.util.Set;

/**
 * Publishes the values of its alert variables to subscribers.
 */
public interface AlertPublisher {

	void subscribe(AlertSubscriber subscriber, Set<VariableReference> variableRefs);


	void unsubscribe(AlertSubscriber subscriber);


	/**
	 * Sends the current value of every variable again to its subscribers.
	 */
	void resendEvents();
}
