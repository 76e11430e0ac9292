package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Member of a unit of work that does nothing by default; subclasses override the phases they need
 * and read the outcome in close() through getProtocollState().
 */
public abstract class TransactionAdapter implements ContextTransactionMember {

	/** The unit of work is still open. */
	public static final int STATE_OPEN = 0;

	/** The unit of work has been committed. */
	public static final int STATE_COMMITTED = 1;

	/** The unit of work has been rolled back. */
	public static final int STATE_ROLLED_BACK = 2;

	/**
	 * Volatile, so a state set on one thread is seen when close() reads it on another.
	 */
	private volatile int protocollState = STATE_OPEN;

	@Override
	public Object getContextObject() {
		// The member is its own context object.
		return this;
	}

	@Override
	public void voteCommit() throws EpiBaseException {
	}

	@Override
	public void commit() throws EpiBaseException {
	}

	@Override
	public void rollback() {
	}

	@Override
	public void close() {
	}

	/**
	 * Outcome of the unit of work: STATE_OPEN, STATE_COMMITTED or STATE_ROLLED_BACK.
	 */
	public int getProtocollState() {
		return protocollState;
	}

	/**
	 * Package-private: only code in this package can set the outcome.
	 */
	void setProtocollState(int protocollState) {
		this.protocollState = protocollState;
	}
}
