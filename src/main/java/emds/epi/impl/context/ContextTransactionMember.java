package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A participant in the unit of work of a RuntimeContext. Commit runs in two phases: every member
 * votes (and may still write to the database), the database commits, then every member commits.
 * Close is called on every member at the end of the unit of work, whatever its outcome.
 */
public interface ContextTransactionMember {

	/**
	 * The object the context keeps under the member's name (the member itself, a connection, ...).
	 */
	Object getContextObject();

	/**
	 * First phase of the commit; an exception rolls the unit of work back.
	 */
	void voteCommit() throws EpiBaseException;

	/**
	 * Second phase, after the database commit.
	 */
	void commit() throws EpiBaseException;

	/**
	 * Called when the unit of work ends without a commit, including after a failed vote or
	 * database commit, and at most once.
	 */
	void rollback();

	/**
	 * Called after commit or rollback. Members are closed in reverse order of registration.
	 */
	void close();
}
