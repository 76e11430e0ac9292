/*
 * Queued job that aborts one process instance, named by a reference string, after its process
 * model has been redeployed. process() delegates to the ProcessEngine service's
 * abortProcessAfterRedeploy, and a failure is reported as an ERROR system event through the event
 * engine. The item carries its own quality of service, keeps the default priority and declines
 * cooperative scheduling.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

public class WorkItemAbortProcess extends AbstractWorkItem {

	private static final long serialVersionUID = 1L;
	private Reference<ProcessModell> processModell;
	private QualityOfService qos;
	/**
	 * Identifier of the process instance to abort, passed unchanged to the process engine.
	 */
	private String processReference;
	
	/**
	 * The creation time is taken from the system clock when the item is built.
	 */
	public WorkItemAbortProcess(int priority, String processReference, EventSource eventSource, QName recipient, Reference<ProcessModell> processModell,QualityOfService qos) {
		super(priority, System.currentTimeMillis(),eventSource,recipient);
		this.processModell = processModell;
		this.qos = qos;
		this.processReference = processReference;
	}
	
	@Override
	public VariableContainer getVariablesLock() {
		return null;
	}
	
	/**
	 * No activity belongs to this job, so the activity element context is null.
	 */
	@Override
	public ScenarioContext getContext() {
		return EventHelper.createScenarioContext(this.getClass().getSimpleName(), processModell.getProcessScenarioID(), EventHelper.createElementContext(processModell),null);
	}
	
	public String getScenario() {
		return processModell.getProcessScenarioID();
	}

	public String getDescription() {
		StringBuilder description = new StringBuilder(1024);
		description.append("WorkItemAbortProcess: ").append("\n");
		description.append("  processModell  : ").append(processModell).append("\n");
		description.append("  qos            : ").append(qos).append("\n");
		description.append("  processModell  : ").append(processModell).append("\n");

		return description.toString();
	}

	/**
	 * Builds an ERROR event whose text puts the abort failure message before the given
	 * description, attaches the exception details, and publishes it with publishEventEnforced.
	 */
	protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();

		eventClient = ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient();
		
		SystemEvent tokenEvent = new SystemEvent(
					EventType.ERROR,
					EventSource.PROCESS_ENGINE,
					EventAction.UNDEFINED, 
					"Failed to abort process. " + description,
					null,
					EventHelper.createFromThrowable("start process",e)
				);
		
		eventClient.publishEventEnforced(tokenEvent);
	}

	public QualityOfService getQualityOfService() {
		return qos;
	}

	public boolean supportGlobalTransaction() {
		return true;
	}


	@Override
	public void process() throws EpiBaseException {
		// The base class processing runs first; the abort follows only if it returns normally.
		super.process();
		ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		
		processEngine.abortProcessAfterRedeploy(processReference,processModell);
	
	}

	/**
	 * Returns the supplied default unchanged; no priority is derived from the job itself.
	 */
	public int getDerivedPriority(int defaultPriority) {
		return defaultPriority;
	}
	
	public boolean wantCooperativeScheduling() {
		return false;
	}
	

}
