/*
 * Carries one process-recovery request to a cluster node and runs it against that node's local
 * ProcessRecoveryIF service. In serveMethod, the integer command picks the operation: three
 * queries return their results, and four actions return "OK". The two constructors fill different
 * fields. The process-level one records the process, token and variables, plus the node ID taken
 * from the process identifier. The scenario one sets only the scenario, which is used to recover
 * all processes.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.processengine.monitor.ProcessRecoveryIF;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;

import java.io.Serializable;

public class RecoveryCommand extends TransientClusterCommand<Serializable> {

	private static final long serialVersionUID = 1L;

	public static final int COMMAND_LOCAL_VARIABLES = 0;
	public static final int COMMAND_ABSOLUTE_IDENTIFIER = 1;
	public static final int COMMAND_RECOVERY_LIST = 2;
	public static final int COMMAND_RECOVER_PROCESS_TOKEN = 3;
	public static final int COMMAND_SKIP_PROCESS_TOKEN = 4;
	public static final int COMMAND_RECOVER_PROCESS = 5;
	public static final int COMMAND_RECOVER_ALL_PROCESS = 6;

	private int command;
	private ProcessIdentifier processIdentifier;
	private String tokenIdentifier;
	private LocalVariablesResult vars;
	private ScenarioIdentifier scenarioID;

	/**
	 * Set only by the process-level constructor, from processIdentifier.getNode(); it stays null
	 * when the scenario constructor is used.
	 */
	private String nodeID;

	public RecoveryCommand(int command, ProcessIdentifier processIdentifier, String tokenIdentifier,
		LocalVariablesResult vars) {
		this.command = command;
		this.processIdentifier = processIdentifier;
		this.tokenIdentifier = tokenIdentifier;
		this.vars = vars;
		// Requires a non-null processIdentifier, since getNode is called on it here.
		this.nodeID = processIdentifier.getNode();
	}

	public RecoveryCommand(int command, ScenarioIdentifier scenarioID) {
		this.command = command;
		this.scenarioID = scenarioID;
	}

	public String getNodeID() {
		return nodeID;
	}

	@Override
	public Serializable serveMethod() throws EpiBaseException {
		LocalClusterService<ProcessRecoveryIF> recoveryIF = (LocalClusterService<ProcessRecoveryIF>) ServiceRegistry
				.getServiceInstance("ProcessRecoveryIF", LocalClusterService.class);
		switch (command) {
		case COMMAND_LOCAL_VARIABLES:
			return recoveryIF.getLocalService().getLocalVariables(processIdentifier, tokenIdentifier);
		case COMMAND_ABSOLUTE_IDENTIFIER:
			return recoveryIF.getLocalService().getAbsoluteTokenIdentifier(processIdentifier, tokenIdentifier);
		case COMMAND_RECOVERY_LIST:
			// The recovery list is cast to Serializable so it can be the command's result; the
			// cast fails at run time if the returned list type does not implement Serializable.
			return (Serializable) recoveryIF.getLocalService().getRecoveryList(processIdentifier);
		case COMMAND_RECOVER_PROCESS_TOKEN:
			recoveryIF.getLocalService().recoverProcessToken(processIdentifier, tokenIdentifier, vars);
			return "OK";
		case COMMAND_SKIP_PROCESS_TOKEN:
			recoveryIF.getLocalService().skipProcessToken(processIdentifier, tokenIdentifier, vars);
			return "OK";
		case COMMAND_RECOVER_PROCESS:
			recoveryIF.getLocalService().recoverProcess(processIdentifier);
			return "OK";
		case COMMAND_RECOVER_ALL_PROCESS:
			// Reads scenarioID, which only the two-argument constructor sets; every other command
			// reads processIdentifier instead.
			recoveryIF.getLocalService().recoverAllProcesses(scenarioID);
			return "OK";
		}
		// Reached only for a command value outside 0 to 6; such a command returns null without
		// calling the recovery service.
		return null;
	}

	@Override
	public boolean wantExceptionOnMissingNode() {
		return true;
	}

}
