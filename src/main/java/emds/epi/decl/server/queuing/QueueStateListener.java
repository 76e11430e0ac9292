package emds.epi.decl.server.queuing;

/**
 * A work item that wants to know when it enters and leaves the queue.
 */
public interface QueueStateListener {

	void onItemEnqueued();

	/**
	 * Called when the item leaves the queue; paired with onItemEnqueued.
	 */
	void onItemDequeued();
}
