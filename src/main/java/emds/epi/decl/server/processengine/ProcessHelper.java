package emds.epi.decl.server.processengine;

import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.core.ProcessReferenceImpl;

/**
 * Static helpers around process identifiers and process queues.
 */
public class ProcessHelper {

	/** Queue that runs the work of first-in-first-out process models. */
	static final String QUEUE_NAME_FIFO = "Fifo.Sequential";

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ProcessHelper() {
	}

	/**
	 * Builds the monitor identifier of a process. The node is taken from the process identifier
	 * when it carries one (volatile processes); otherwise it is the local node.
	 */
	public static ProcessIdentifier createProcessIdentifier(String processID) {
		// Null for identifiers without a node part; persistent processes then fall back to the
		// local node.
		String nodeId = ProcessReferenceImpl.extractNode(processID);
		return new ProcessIdentifier(processID, nodeId != null ? nodeId : BaseNodeData.getNodeId());
	}

	/**
	 * @return name of the queue that the work of the given process model is put on
	 */
	public static String getQueueName(ProcessModell processModell) {
		// Every model that is not first-in-first-out shares the best effort queue.
		return processModell.isFifo() ? QUEUE_NAME_FIFO : QueueConstants.QUEUE_NAME_BEST_EFFORT;
	}
}
