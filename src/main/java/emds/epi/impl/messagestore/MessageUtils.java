package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.QualityOfServiceAdapter;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import java.util.Map;

/**
 * Helpers for the messages held in variables.
 */
public final class MessageUtils {

	private MessageUtils() {
	}

	/**
	 * Returns a copy of the variables in which every value that exists in a volatile and a
	 * persistent form (messages, message lists) is in its persistent form.
	 */
	public static VariableContainer makePersistent(VariableContainer variables) throws EpiBaseException {
		// Null in, null out.
		if (variables == null) {
			return null;
		}
		// A new container is filled, and the given one is not changed here.
		LocalVars result = new LocalVars();
		for (Map.Entry<String, Object> entry : variables.getProperties().entrySet()) {
			Object value = entry.getValue();
			// Values that are not adapters are carried over as the same object.
			if (value instanceof QualityOfServiceAdapter<?>) {
				value = ((QualityOfServiceAdapter<?>) value).makePersistent();
			}
			result.setVariable(entry.getKey(), value);
		}
		// The default error is carried over as it is, not made persistent.
		result.setDefaultError(variables.getDefaultError());
		return result;
	}
}
