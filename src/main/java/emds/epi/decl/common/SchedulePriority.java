package emds.epi.decl.common;

/**
 * Scheduling priority class of a process model; the ordinal selects the priority mapping.
 */
public enum SchedulePriority {
	/**
	 * The ordinal selects the mapping, so reordering or inserting constants changes priorities.
	 */
	LOW,
	NORMAL,
	HIGH
}
