package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.event.BusinessEvent;

/**
 * Runs the trigger of an intermediate or end event for the tokens that reach the event.
 */
public interface InstanceTriggerHandler {

	/** Configures the handler from the event and its trigger. */
	void configure(Event event, Trigger trigger) throws EpiBaseException;

	/** Called when the process model is activated. */
	void onActivate() throws EpiBaseException;

	/** @return true if entering and leaving the event is to be logged */
	boolean wantLog();

	/** The token reached the event. */
	void onEnter(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException;

	/** The token leaves the event along the transition. */
	void onLeave(ProcessToken token, String transition) throws EpiBaseException;

	/** The token no longer waits for the trigger. */
	void cancel(ProcessToken token) throws EpiBaseException;

	/** The token stops on the event for manual recovery. */
	void suspendProcessToken(ProcessToken processToken) throws EpiBaseException;

	/** The stopped token runs the trigger again. */
	void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException;

	/** The process model is removed: undoes what configure and onActivate registered. */
	void unInstall() throws EpiBaseException;

	/** @return template of the business event published when the event occurs, or null */
	BusinessEvent getBusinessEvent();
}
