package emds.epi.impl.context;

/**
 * A piece of work run through the RuntimeContext, either inside a unit of work of its own
 * (RuntimeContext.execute...) or after the commit of the current one (post-processing).
 */
public interface ContextExec {

	/**
	 * Any exception rolls back the unit of work of execute. In post-processing, an exception is
	 * only logged.
	 */
	void executeMethod() throws Exception;
}
