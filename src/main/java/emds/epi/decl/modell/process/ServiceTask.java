package emds.epi.decl.modell.process;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;

/**
 * Calls a service: a channel or another scenario element.
 */
public interface ServiceTask extends Activity {

	/**
	 * @return the called element
	 */
	Reference<? extends ScenarioElement> getParticipant();

	/**
	 * @return the operation called, or null
	 */
	Reference<ServiceInterface> getOperation();

	/**
	 * @return the message size strategy (see QOSHelper)
	 */
	int getMessageSizeStrategy();

	/**
	 * @return the transaction the call is made in
	 */
	TransactionQOS.TransactionMode getTransactionMode();
}
