package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * A job the timer service runs each time its timing fires.
 */
public interface TimerJob extends Serializable {

	/**
	 * Runs each time the timing fires; after a failure, reExecuteOnError decides whether it runs
	 * again.
	 */
	public void execute() throws EpiBaseException;


	/**
	 * Returns the identifier under which the job is registered.
	 */
	public String getIdentifier();


	public String getDescription();


	/**
	 * Returns true when the job must run again after execute failed.
	 */
	public boolean reExecuteOnError();


	/**
	 * Returns the node the job must run on, or null for any node.
	 */
	public String inferTargetNode() throws EpiBaseException;
}
