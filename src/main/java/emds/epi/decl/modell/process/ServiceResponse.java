package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;

/**
 * Answers the service call a process was started with.
 */
public interface ServiceResponse extends Activity {

	/**
	 * @return the calling channel or service provider
	 */
	Reference<? extends ScenarioElement> getParticipant();

	/**
	 * @return the operation answered
	 */
	Reference<ServiceInterface> getOperation();
}
