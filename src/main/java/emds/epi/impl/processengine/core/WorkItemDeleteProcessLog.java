/*
 * Deletes the monitoring log data of one process on the node that runs this work item. The
 * constructor records the process and scenario ids and addresses the item to the process engine's
 * default recipient with the current time. When the queue calls process(), it looks up the
 * ProcessMonitoring service and passes it a one-element identifier list built from the stored
 * process id and this node's id. Errors are discarded, and getContext supplies a description
 * naming the process for event reporting.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.LocalVars;
import emds.util.EventHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Delete the process log
 */
public class WorkItemDeleteProcessLog extends AbstractWorkItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared recipient name that every instance of this item is addressed to.
	 */
	public static final QName RECIPIENT = new QName("urn:processengine", "default");
	
	/** the scenario ident */
	private String scenarioID;
	/** the process ident */
	private String processIdentifier;
	
	public WorkItemDeleteProcessLog(String processIdentifier, String scenarioID)
	{
		super(0, System.currentTimeMillis(), EventSource.PROCESS_ENGINE, RECIPIENT);
		this.scenarioID = scenarioID;
		this.processIdentifier = processIdentifier;
	}

	@Override
	public LocalVars getVariablesLock()
	{
		// No LocalVars are tied to this item, so nothing is returned to lock.
		return null;
	}

	@Override
	public ScenarioContext getContext()
	{
		// The scenario id is used only here, to label the scenario context; scheduling uses the
		// global scope below.
		return EventHelper.createScenarioContext("Delete runtime information for process [" + processIdentifier + "]", scenarioID, null, null);
	}

	public String getScenario()
	{
		// Runs under the global scope rather than the stored scenario id.
		return WorkItem.GLOBAL_SCOPE;
	}

	public boolean supportGlobalTransaction()
	{
		return true;
	}
	
    protected void onPropagateErrorToInitiator(Exception e, String description)
    {
    	
    }

   	/**
	 * Called if processing fails; no further action is taken.
     * @return always ERROR_DISCARD
	 */
	@Override
	public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException
	{
		return ERROR_DISCARD;
	}

    /**
     * Deletes the log data of the process
     * @throws EpiBaseException 
     */
	@Override
	public void process() throws EpiBaseException
	{
	    // Base processing runs before the deletion.
	    super.process();

	    ProcessMonitoring processMonitoring = (ProcessMonitoring)ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
	    // If no ProcessMonitoring service is registered, nothing is deleted and no error is
	    // raised.
	    if (processMonitoring != null)
	    {
	        List<ProcessIdentifier> processIds = new ArrayList<ProcessIdentifier>();
    	    // The identifier pairs the process id with this node's id, so only the log kept for
    	    // this node is targeted.
    	    processIds.add(new ProcessIdentifier(processIdentifier, BaseNodeData.getNodeId()));
    	    processMonitoring.deleteProcessLogData(processIds);
	    }
	}

	public QualityOfService getQualityOfService()
	{
		return QualityOfService.VOLATILE;
	}

	public boolean wantCooperativeScheduling()
	{
	    return false;
	}
}
