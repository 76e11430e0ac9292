package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * A signal that moves a process token along one outgoing edge of its current node. The edge is
 * named by the signal's text (for example the ID of an intermediate event), or by the signal type
 * when no text is given.
 */
public class ProcessSignal implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Leaves a node along its default edge. */
	public static final ProcessSignal SUCCESS = new ProcessSignal(ProcessSignalType.SUCESS);

	/** Leaves a node along its error edge. */
	public static final ProcessSignal ERROR = new ProcessSignal(ProcessSignalType.ERROR);

	private final ProcessSignalType signalType;
	private final String edge;

	public ProcessSignal(ProcessSignalType signalType) {
		this(signalType, null);
	}

	/**
	 * edge may be null; getOutgoingEdge then falls back to the type name.
	 */
	public ProcessSignal(ProcessSignalType signalType, String edge) {
		this.signalType = signalType;
		this.edge = edge;
	}

	public ProcessSignalType getSignalType() {
		return signalType;
	}

	/**
	 * @return name of the transition this signal takes
	 */
	public String getOutgoingEdge() {
		// Without an edge the enum name is used, so SUCCESS leaves along "SUCESS" and ERROR along
		// "ERROR".
		return edge != null ? edge : signalType.name();
	}
}
