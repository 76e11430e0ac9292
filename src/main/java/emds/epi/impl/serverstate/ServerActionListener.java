package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * Is told about the actions of the server, such as "CONTAINER.SHUTDOWN".
 */
public interface ServerActionListener {

	/**
	 * @param action  the action of the server
	 * @param details the data of the action
	 */
	void notifyServerAction(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException;
}
