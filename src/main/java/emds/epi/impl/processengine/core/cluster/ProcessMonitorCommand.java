package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;

import java.util.List;

/**
 * Cluster command for process monitoring commands
 */
public class ProcessMonitorCommand extends BaseCommand<String>
{
	private static final long serialVersionUID = 1L;

	/** the process identifier */
	private List<ProcessIdentifier> processList;
	/**Contains the command*/
	private String command;
	
	public static String COMMAND_ABORT = "ABORT";
	public static String COMMAND_DELETE = "DELETE";

	public ProcessMonitorCommand(List<ProcessIdentifier> processList, String command)
	{
		this.processList = processList;
		this.command = command;
	}

	// ProcessMonitoring seen local:
	@Override
	public String serveMethod() throws EpiBaseException
	{
		// Runs on the target node and calls the local service directly, so the command is not
		// forwarded again.
		LocalClusterService<ProcessMonitoring> processMonitor = (LocalClusterService) ServiceRegistry.getServiceInstance("ProcessMonitoring", LocalClusterService.class);
		
		// Unknown commands do nothing and still return an empty string.
		if(COMMAND_ABORT.equals(command))
		{
			processMonitor.getLocalService().abortProcessInstance(processList);
		}
		if(COMMAND_DELETE.equals(command))
		{
			processMonitor.getLocalService().deleteProcessInstance(processList);
		}
		return "";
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
