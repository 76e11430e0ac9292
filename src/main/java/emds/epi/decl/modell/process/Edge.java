package emds.epi.decl.modell.process;

/**
 * A connection between two flow objects of a process model.
 */
public interface Edge {

	/**
	 * @param role role of the object in this edge
	 * @return the flow object in that role
	 */
	FlowObject getNode(NodeRole role);
}
