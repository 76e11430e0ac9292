package emds.epi.impl.adapter.comon;

/**
 * Counts the items of one channel on their way through the queue.
 */
public interface KpiChannelManager {

	/**
	 * Called when an item of the channel enters the queue.
	 */
	void onItemEnqueued();

	void onItemDequeued();
}
