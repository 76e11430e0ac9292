package emds.epi.decl.modell.process;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;

/**
 * A message sent to, or received from, a channel or a service provider.
 */
public interface MessageTrigger extends Trigger, CorrelationContainer {

	/**
	 * @return the channel or service provider; its type name tells which (the callers hand it on
	 *         as a reference of that type)
	 */
	@SuppressWarnings("rawtypes")
	Reference getParticipant();

	/**
	 * @return the operation of a service provider, or null
	 */
	Reference<ServiceInterface> getOperation();

	/**
	 * @return the port the message is sent through
	 */
	String getPort();

	/**
	 * @return the transaction the message is sent in
	 */
	TransactionQOS.TransactionMode getTransactionMode();
}
