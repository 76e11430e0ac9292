package emds.epi.decl.server.deployment.data;

/**
 * The levels of the entries of the report of a deployment operation
 * (DeploymentManager.addEntry).
 */
public class DeploymentInfo {

	/** level of an informative entry */
	public static final int INFO = 0;
}
