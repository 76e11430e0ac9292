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
	 * Used directly by the cluster through getLocalService; the ProcessRecoveryIF calls below go
	 * through cluster commands instead.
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
	
	public void releaseService()
	{
	}
	
	public void loadConfiguration(ConfigurationElement configuration) throws Exception
	{
	}

	@Override
	public String getAbsoluteTokenIdentifier(ProcessIdentifier processIdentifier, String relativeTokenIdentifier) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

		// Every method builds a RecoveryCommand with an operation code (0 to 6) and sends it to
		// the node the command names, so the call runs on the node that holds the process.
		RecoveryCommand command = new RecoveryCommand(1, processIdentifier, relativeTokenIdentifier, null);
		return (String)clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public LocalVariablesResult getLocalVariables(ProcessIdentifier processIdentifier, String tokenIdentifier) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(0, processIdentifier, tokenIdentifier, null);
		return (LocalVariablesResult)clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public List<TokenRecoveryData> getRecoveryList(ProcessIdentifier processIdentifier) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(2, processIdentifier, null, null);
		// The remote result is returned unchecked; its type depends on what the node-side command
		// returns for code 2.
		return (List)clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void recoverProcessToken(ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult updatedVars) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(3, processIdentifier, tokenIdentifier, updatedVars);
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void recoverProcess(ProcessIdentifier processIdentifier) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(5, processIdentifier, null, null);
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void recoverAllProcesses(ScenarioIdentifier scenarioIdent) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(6, scenarioIdent);
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
	}

	@Override
	public void skipProcessToken(ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult updatedVars) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	RecoveryCommand command = new RecoveryCommand(4, processIdentifier, tokenIdentifier, updatedVars);
    	clusterService.executeNodeCommand(command.getNodeID(), command, null);
    }

	/**
	 * One command per process with the same code as recoverProcess; a failure stops the loop and
	 * leaves the remaining processes unrecovered. An empty list sends nothing.
	 */
	public void recoverProcesses(List<ProcessIdentifier> processesToResurrect) throws EpiBaseException
	{
    	ClusterService clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    	for (ProcessIdentifier processId : processesToResurrect)
    	{
        	RecoveryCommand command = new RecoveryCommand(5, processId, null, null);
        	clusterService.executeNodeCommand(command.getNodeID(), command, null);
    	}
	}
}
