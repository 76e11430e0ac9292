package emds.epi.decl.modell.process;

/**
 * An event of a process model.
 */
public interface Event extends FlowObject {

	/**
	 * @return the trigger of the event, or null
	 */
	Trigger getTrigger();
}
