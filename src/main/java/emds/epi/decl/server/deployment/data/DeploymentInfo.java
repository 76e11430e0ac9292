package emds.epi.decl.server.deployment.data;

import java.io.Serializable;

/**
 * One entry of the report of a deployment operation.
 */
public class DeploymentInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** level of an informative entry */
	public static final int INFO = 0;

	private final int level;
	private final String source;
	private final String text;


	public DeploymentInfo(int level, String source, String text) {
		this.level = level;
		this.source = source;
		this.text = text;
	}


	public int getLevel() {
		return level;
	}


	public String getSource() {
		return source;
	}


	public String getText() {
		return text;
	}


	@Override
	public String toString() {
		return source + ": " + text;
	}
}
