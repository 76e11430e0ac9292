package emds.epi.decl.modell.process;

import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.Reference;

/**
 * A form a person completes in the worklist.
 */
public interface HumanTrigger extends Trigger {

	/**
	 * @return the form
	 */
	Reference<HumanInteraction> getHumanInteraction();
}
