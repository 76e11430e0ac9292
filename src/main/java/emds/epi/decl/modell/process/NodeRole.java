package emds.epi.decl.modell.process;

/**
 * The role a flow object takes in an {@link Edge}.
 */
public enum NodeRole {
	/** the object the edge leaves */
	SOURCE,
	/** the object the edge leads to */
	DESTINATION
}
