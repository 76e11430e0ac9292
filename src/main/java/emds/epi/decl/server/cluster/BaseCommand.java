package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * A command that the ClusterService sends to a node and runs there (serveMethod). The flags tell
 * the ClusterService how to deal with missing nodes and communication errors.
 */
public abstract class BaseCommand<T> implements Serializable {

	/**
	 * Commands are sent to other nodes in serialized form, so every field of a subclass must be
	 * serializable too.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Runs the command on the target node.
	 */
	public abstract T serveMethod() throws EpiBaseException;

	/** True to fail when the target node is not available; false to skip it. */
	public boolean wantExceptionOnMissingNode() {
		return false;
	}

	/** True to fail on a communication error; false to leave out the result of that node. */
	public boolean throwExceptionOnCommError() {
		return true;
	}

	/** True to send the command even to the local node through the cluster communication. */
	public boolean wantForcedCommunication() {
		return false;
	}

	/** True if the master node runs the command as well. */
	public boolean executeOnMaster() {
		return false;
	}
}
