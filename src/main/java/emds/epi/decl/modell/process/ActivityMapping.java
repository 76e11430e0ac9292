package emds.epi.decl.modell.process;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.mapping.ValidationType;

/**
 * Runs a message mapping.
 */
public interface ActivityMapping extends Activity {

	/**
	 * @return the mapping
	 */
	Reference<MessageMapping> getMessageMapping();

	/**
	 * @return how the result of the mapping is validated
	 */
	ValidationType getTargetValidation();

	/**
	 * @return the message size strategy (see QOSHelper)
	 */
	int getMessageSizeStrategy();

	/**
	 * @return the transaction the mapping runs in
	 */
	TransactionQOS.TransactionMode getTransactionMode();
}
