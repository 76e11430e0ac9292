/*
 * Defines a cluster command that, when served on a node, runs one abort or delete mass operation
 * against that node's local ProcessMonitoring and returns its MassOperationResult. The operations
 * cover all processes of a scenario in a given state. The command string picks the operation. The
 * two plain names run it directly, and each *_THREAD name maps to the matching thread-based start,
 * cancel or result method. An unknown command returns an empty result.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.MassOperationResult;

/**
 * Cluster command for process monitoring mass operations
 * @see emds.epi.decl.server.cluster.BaseCommand
 */
public class ProcessMonitorCommandWithMassResult extends BaseCommand<MassOperationResult>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Expected to hold one of the COMMAND_* values; it is compared by string equality in
	 * serveMethod.
	 */
	private String command;
	/**
	 * Process state passed unchanged to every operation as its last argument.
	 */
	private int state;
	private ScenarioIdentifier scenarioIdentifier;

	public static String COMMAND_DELETE_BY_STATE = "DELETE_BY_STATE";
	public static String COMMAND_DELETE_BY_STATE_THREAD = "DELETE_BY_STATE_THREAD";
	public static String COMMAND_CANCEL_DELETE_BY_STATE_THREAD = "CANCEL_DELETE_BY_STATE_THREAD";
	public static String COMMAND_DELETE_RESULT_BY_STATE_THREAD = "DELETE_RESULT_BY_STATE_THREAD";
	public static String COMMAND_ABORT_BY_STATE = "ABORT_BY_STATE";
	public static String COMMAND_ABORT_BY_STATE_THREAD = "ABORT_BY_STATE_THREAD";
	public static String COMMAND_CANCEL_ABORT_BY_STATE_THREAD = "CANCEL_ABORT_BY_STATE_THREAD";
	public static String COMMAND_ABORT_RESULT_BY_STATE_THREAD = "ABORT_RESULT_BY_STATE_THREAD";

	/**
	 * 
	 * @param scenarioIdentifier The ScenarioIdentifier of the processes to handle.
	 * @param state The process state of the processes to handle.
	 * @param command The command to process @see ProcessMonitorCommandWithMassResult:COMMAND_*
	 */
	public ProcessMonitorCommandWithMassResult(ScenarioIdentifier scenarioIdentifier, int state, String command)
	{
		this.scenarioIdentifier = scenarioIdentifier;
		this.state = state;
		this.command = command;
	}

   @Override
   public MassOperationResult serveMethod() throws EpiBaseException
   {
        // Returned as is when the command matches none of the constants.
        MassOperationResult result = new MassOperationResult();
		// The registered ProcessMonitoring is used as a LocalClusterService, so getLocalService
		// runs the operation on this node's own implementation.
		LocalClusterService<ProcessMonitoring> processMonitor = (LocalClusterService<ProcessMonitoring>) ServiceRegistry.getServiceInstance("ProcessMonitoring", LocalClusterService.class);
		
		if(COMMAND_ABORT_BY_STATE.equals(command))
		{
	        // Every branch passes null as the first argument, along with the scenario and state.
	        result = processMonitor.getLocalService().abortAllProcessInstances(null, scenarioIdentifier, state);
		}
		else if(COMMAND_ABORT_BY_STATE_THREAD.equals(command))
		{
	        // The THREAD variants call the matching start, cancel or result method for the abort
	        // operation.
	        result = processMonitor.getLocalService().abortAllProcessInstancesThread(null, scenarioIdentifier, state);
		}
		else if(COMMAND_CANCEL_ABORT_BY_STATE_THREAD.equals(command))
		{
	        result = processMonitor.getLocalService().cancelAbortAllProcessInstancesThread(null, scenarioIdentifier, state);
		}
		else if(COMMAND_ABORT_RESULT_BY_STATE_THREAD.equals(command))
		{
	        result = processMonitor.getLocalService().abortAllProcessInstancesResultThread(null, scenarioIdentifier, state);
		}
		else if(COMMAND_DELETE_BY_STATE.equals(command))
		{
	        result = processMonitor.getLocalService().deleteAllProcessInstances(null, scenarioIdentifier, state);
		}
		else if(COMMAND_DELETE_BY_STATE_THREAD.equals(command))
		{
	        // Same grouping of start, cancel and result methods for the delete operation.
	        result = processMonitor.getLocalService().deleteAllProcessInstancesThread(null, scenarioIdentifier, state);
		}
		else if(COMMAND_CANCEL_DELETE_BY_STATE_THREAD.equals(command))
		{
	        result = processMonitor.getLocalService().cancelDeleteAllProcessInstancesThread(null, scenarioIdentifier, state);
		}
		else if(COMMAND_DELETE_RESULT_BY_STATE_THREAD.equals(command))
		{
	        result = processMonitor.getLocalService().deleteAllProcessInstancesResultThread(null, scenarioIdentifier, state);
		}
		
        return result;
    }
	
	/**
	 * We always want an exception on a missing node
	 * @return return true, we want an exception with a missing node
	 */
	public boolean wantExceptionOnMissingNode() 
	{
		return true;
	}
}
