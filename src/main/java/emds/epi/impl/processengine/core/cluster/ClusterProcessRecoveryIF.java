/*
 * Carries out process recovery across a cluster without running it on the calling node. Each
 * operation packs its arguments into a RecoveryCommand and has the ClusterService execute it on
 * the node that the command reports. Where a result is expected, it is cast to the interface's
 * return type. A local ProcessRecoveryIFImpl is created with the wrapper and handed out through
 * getLocalService for callers that need this node's own implementation. The release and
 * configuration hooks do nothing.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.processengine.monitor.ProcessRecoveryIF;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.impl.processengine.ProcessRecoveryIFImpl;

import java.util.List;

/**
 * implementation of the wrapper in the case of a cluster
 */
public class ClusterProcessRecoveryIF implements ProcessRecoveryIF, LocalClusterService<ProcessRecoveryIF>
{
	/**
	 * Created once in the constructor and never replaced, so getLocalService always returns the
	 * same instance.
	 */
	private ProcessRecoveryIFImpl localImpl;
	
	public ClusterProcessRecoveryIF()
	{
		localImpl = new ProcessRecoveryIFImpl();
	}
	
	@Override
	public ProcessRecoveryIF getLocalService()
	{
		return localImpl;
	}
	
	/**
	 * Nothing to release, since the wrapper holds only the local implementation.
	 */
	public void releaseService()
	{
	}
	
	/**
	 * The wrapper needs no configuration.
	 */
	public void loadConfiguration(ConfigurationElement configuration) throws Exception
	{
	}

	@Override
	public String getAbsoluteTokenIdentifier(ProcessIdentifier processIdentifier, String relativeTokenIdentifier) throws EpiBaseException
	{
    	// The ClusterService is looked up again on every call rather than cached.
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

		// Every method builds a RecoveryCommand with an operation code (RecoveryCommand.COMMAND_*) and sends it to
		// the node the command names, so the call runs on the node that holds the process.
		RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_ABSOLUTE_IDENTIFIER, processIdentifier, relativeTokenIdentifier, null);
		// The node's reply is cast to String; a reply of another type would fail with a
		// ClassCastException here.
		return (String)clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public LocalVariablesResult getLocalVariables(ProcessIdentifier processIdentifier, String tokenIdentifier) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_LOCAL_VARIABLES, processIdentifier, tokenIdentifier, null);
		// Same as above, with the reply cast to LocalVariablesResult.
		return (LocalVariablesResult)clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public List<TokenRecoveryData> getRecoveryList(ProcessIdentifier processIdentifier) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_RECOVERY_LIST, processIdentifier, null, null);
		// The remote result is returned unchecked; its type depends on what the node-side command
		// returns for COMMAND_RECOVERY_LIST.
		return (List)clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void recoverProcessToken(ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult updatedVars) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_RECOVER_PROCESS_TOKEN, processIdentifier, tokenIdentifier, updatedVars);
    	// Any reply is ignored; this call returns normally unless executeNodeCommand throws.
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void recoverProcess(ProcessIdentifier processIdentifier) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_RECOVER_PROCESS, processIdentifier, null, null);
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void recoverAllProcesses(ScenarioIdentifier scenarioIdent) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	// Built from a scenario instead of a process, so the target node is whatever getNodeID
    	// reports for a scenario-based command.
    	RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_RECOVER_ALL_PROCESS, scenarioIdent);
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void skipProcessToken(ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult updatedVars) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	// Like recoverProcessToken, the updated variables travel with the command to the target
    	// node.
    	RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_SKIP_PROCESS_TOKEN, processIdentifier, tokenIdentifier, updatedVars);
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
    }

	/**
	 * Sends one COMMAND_RECOVER_PROCESS per identifier, one after another, each to that process's
	 * node. An empty list sends nothing. An exception from one node stops the loop, so the
	 * remaining processes are not recovered.
	 */
	public void recoverProcesses(List<ProcessIdentifier> processesToResurrect) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	for (ProcessIdentifier processId : processesToResurrect)
    	{
        	RecoveryCommand command = new RecoveryCommand(RecoveryCommand.COMMAND_RECOVER_PROCESS, processId, null, null);
        	clusterService.executeNodeCommand(command.getNodeID(), command, null);
    	}
	}
}
