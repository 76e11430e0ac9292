package emds.epi.decl.common;

/**
 * Transactional quality of service of an activity.
 */
public interface TransactionQOS {

	/**
	 * PROCESS_TA: the activity runs in the transaction of the process step; ACTIVITY_LOCAL_TA: it
	 * runs in a transaction of its own.
	 */
	public enum TransactionMode {
		PROCESS_TA,
		ACTIVITY_LOCAL_TA
	}
}
