package emds.epi.decl.server.processengine;

import emds.epi.decl.server.event.EventActionCode;

/**
 * Actions reported by process events. The ordinal is stored in the monitor and archive tables, so
 * new constants go at the end; the given SQL and the monitor code take the ordinals 2
 * (CREATE_PROCESS: paused), 3 (FINISH_PROCESS), 9 (ON_ABORT_PROCESS), 10 (ON_NEED_MANUAL_RECOVERY:
 * warning) and 18 (START_EXECUTION: running) as process states.
 */
public enum EventActionsProcess implements EventActionCode {
	/**
	 * Ordinals count from 0 in this order: DEPLOY_PROCESS_MODELL is 0, CREATE_PROCESS 2,
	 * START_EXECUTION 18.
	 */
	DEPLOY_PROCESS_MODELL,
	UNDEPLOY_PROCESS_MODELL,
	CREATE_PROCESS,
	FINISH_PROCESS,
	INSTALL_PROCESS_MODELL,
	RESTART_PROCESS,
	ON_CREATE_TOKEN,
	ON_FINISH_TOKEN,
	ON_ENTER_ACTIVITY,
	ON_ABORT_PROCESS,
	ON_NEED_MANUAL_RECOVERY,
	ON_LEAVE_ACTIVITY,
	ON_DISPATCH_EXTERNAL_EVENT,
	ON_RECOVER,
	ON_SKIP,
	ON_INFO,
	ON_INIT_BUSINESS_KEY,
	ON_ASSIGN_BUSINESS_KEY,
	START_EXECUTION,
	ON_SUBPROCESS_STARTED,
	ON_SUBPROCESS_FINISHED,
	INVALID_TOKEN_STATE,
	SEND_PROCESS_TO_NODE,
	RECV_PROCESS_FROM_NODE,
	TRANSACTION_START,
	TRANSACTION_ATTACH,
	TRANSACTION_PREPARED,
	TRANSACTION_ROLLBACK,
	/**
	 * New actions go after this one; inserting or reordering would shift the stored ordinals.
	 */
	TRANSACTION_ERROR
}
