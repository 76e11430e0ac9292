package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.FlowObject;

import java.util.Map;

/**
 * Executable node of a deployed process model. A token enters a node, the node does its work and
 * the token leaves it along a named transition to the next node.
 */
public interface ProcessObject {

	/** Name of the transition taken when a node is left normally. */
	String DEFAULT_TRANSITION = ProcessSignal.SUCCESS.getOutgoingEdge();

	/** Configures the node from its static definition. */
	void configure(FlowObject configuration) throws EpiBaseException;

	/**
	 * Links the node to its followers.
	 * 
	 * @param configuration all nodes of the model by flow object ID
	 */
	void initTransitions(Map<Integer, ProcessObject> configuration);

	/** Called when the model is activated. */
	void activate() throws EpiBaseException;

	/** Called when the model is deactivated. */
	void deActivate() throws EpiBaseException;

	/** Called when the model is removed. */
	void unInstall() throws EpiBaseException;

	/** @return the static definition of the node */
	FlowObject getFlowObject();

	/**
	 * DEFAULT_TRANSITION is "SUCESS": ProcessSignal.SUCCESS carries no edge, so its type name is
	 * used.
	 */
	boolean hasTransition(String name);

	/** @return the node that the transition leads to, or null */
	ProcessObject getAnchestorNode(String transition);

	/** Moves the token onto this node and runs it. */
	void enter(ProcessToken token) throws EpiBaseException;

	/** Moves the token along the transition to the next node. */
	void leave(ProcessToken token, String transition) throws EpiBaseException;

	/**
	 * Hooks around the token's stay on this node; onLeaveActivity also receives the transition the
	 * token takes.
	 */
	void onEnterActivity(ProcessToken token) throws EpiBaseException;

	void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException;
}
