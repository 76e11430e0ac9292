package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.event.BusinessEvent;
import emds.util.type.Parameter;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Connects the trigger of a start event to its source (channel, signal, timer or user task) so
 * that events from the source start processes.
 */
public interface StaticTriggerHandler {

	/** Configures the handler from the start event and its trigger. */
	void configure(Event event, Trigger trigger) throws EpiBaseException;

	/** Starts listening to the source. */
	void activate() throws EpiBaseException;

	/** Stops listening to the source. */
	void deActivate() throws EpiBaseException;

	/** Releases what was set up for the source. */
	void unInstall() throws EpiBaseException;

	/** @return name of the sender under which the events of the source are dispatched */
	QName getSenderName();

	/** @return the parameters that the source hands to the started process */
	List<Parameter> getSourceParameters();

	/** @return template of the business event published when a process starts, or null */
	BusinessEvent getBusinessEvent();

	/** @return true if the process is started on the calling thread instead of a queue */
	boolean canStartDirect();
}
