package emds.epi.decl.modell.process;

import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.Reference;

/**
 * A user task: a form a person completes in the worklist.
 */
public interface ActivityUser extends Activity {

	/**
	 * @return the form
	 */
	Reference<HumanInteraction> getHumanInteraction();

	/**
	 * @return whether the process waits until the form is completed
	 */
	boolean isSynchronous();
}
