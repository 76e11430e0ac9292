package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * What a {@link ProcessTrigger} does with an event it accepts: start a process or continue a
 * waiting one.
 */
public interface TriggerAction {

	/**
	 * @param firedEvent the accepted event
	 * @param variables the event variables handed to the process
	 * @param receiver the waiting token reference for instance triggers, null for static ones
	 */
	void fireTrigger(FiredEvent firedEvent, VariableContainer variables, Object receiver) throws EpiBaseException;

	/** The event was rejected by the trigger's condition. */
	void onFilterRejected(FiredEvent firedEvent, VariableContainer context) throws EpiBaseException;

	/** @return true if only the first waiting token that matches receives the event */
	boolean consumesEvent();
}
