/*
 * Restarts the process instances of one process model after a state change, as a single queued
 * job. process() can first move all instances of the model from oldState to newState under the
 * given revision counter. It then calls executeRestartBlock repeatedly, and each call hands
 * restartState, the quality of service and the revision to StrategyUtil. The loop ends when a
 * block reports no further work or the thread is interrupted. Failures are published as ERROR
 * system events through the event engine.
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
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.StrategyUtil;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

public class WorkItemRestartJob extends AbstractWorkItem {

	private static final long serialVersionUID = 1L;
	private Reference<ProcessModell> processModell;
	private QualityOfService qos;
	private boolean isFifo;
	/**
	 * Revision passed both to the bulk state change and to every restart block.
	 */
	private long  revisionCounter;
	private int oldState;
	private int newState;
	/**
	 * State whose instances StrategyUtil is asked to restart.
	 */
	private int restartState;
	
	public WorkItemRestartJob(int priority, EventSource eventSource, QName recipient, Reference<ProcessModell> processModell,QualityOfService qos,long revisionCounter,boolean isFifo,int oldState,int newState,int restartState) {
		super(priority, System.currentTimeMillis(),eventSource,recipient);
		this.processModell = processModell;
		this.qos = qos;
		this.revisionCounter = revisionCounter;
		this.isFifo = isFifo;
		this.oldState = oldState;
		this.newState = newState;
		this.restartState = restartState;
	}

	@Override
	public VariableContainer getVariablesLock() {
		return null;
	}
	
	/**
	 * The process model serves as both the owning and the activity element context, since the job
	 * has no activity.
	 */
	@Override
	public ScenarioContext getContext() {
		return EventHelper.createScenarioContext(this.getClass().getSimpleName(), processModell.getProcessScenarioID(), EventHelper.createElementContext(processModell),EventHelper.createElementContext(processModell));
	}
	
	public String getScenario() {
		return processModell.getProcessScenarioID();
	}

	public String getDescription() {
		StringBuilder description = new StringBuilder(1024);
		description.append("WorkItemRestartJob: ").append("\n");
		description.append("  processModell  : ").append(processModell).append("\n");
		description.append("  qos            : ").append(qos).append("\n");
		return description.toString();
	}

	/**
	 * Publishes a forced ERROR event with the restart failure message placed before the
	 * description and the exception attached.
	 */
	protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();

		eventClient = ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient();
		
		SystemEvent tokenEvent = new SystemEvent(
					EventType.ERROR,
					EventSource.PROCESS_ENGINE,
					EventAction.UNDEFINED, 
					"Failed to restart process. " + description,
					null,
					EventHelper.createFromThrowable("restart processes",e)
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
		
		super.process();
		// The registered ProcessEngine must be a ProcessEngineImpl, because getStateManager is
		// called on the implementation; another type fails with a ClassCastException.
		ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		final ProcessStateManager  stateManager = processEngine.getStateManager(processModell);
		
		// A negative old or new state skips the bulk change; for example, oldState -1 with
		// newState 2 goes straight to restarting.
		if (oldState>=0 && newState>=0) {
			// The state change runs through a ContextExec callback under
			// executeWithStandardException; the final stateManager local is captured by the
			// anonymous class.
			RuntimeContext.executeWithStandardException(new ContextExec(){
				public void executeMethod() throws Exception {
					stateManager.changeStateAll(processModell,oldState, newState,revisionCounter);
				}
			});
		}
		
		// restart block by block until nothing is left or the thread is interrupted
		while(executeRestartBlock() && !Thread.currentThread().isInterrupted()){};
	
	}

	
	/**
	 * Runs one restart block; true makes process() call it again, and false ends the loop. Each
	 * call fetches the service and state manager again and passes 100 as the final argument to
	 * StrategyUtil.
	 */
	public boolean executeRestartBlock() throws EpiBaseException{
		ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		
		return StrategyUtil.restartProcessesWithRevision(processEngine.getStateManager(processModell), processModell, restartState, qos, true, 0, revisionCounter, 100);
	}
	
	/**
	 * Keeps the queue's default priority; wantCooperativeScheduling likewise returns a fixed
	 * false.
	 */
	public int getDerivedPriority(int defaultPriority) {
		return defaultPriority;
	}
	
	public boolean wantCooperativeScheduling() {
		return false;
	}
}
