package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the queue figures of each channel: one KpiChannelManager per channel, created on its
 * first lookup.
 */
public final class KpiChannelFactory {

	private static final Map<Reference<Channel>, ChannelCounter> MANAGERS = new ConcurrentHashMap<Reference<Channel>, ChannelCounter>();

	private KpiChannelFactory() {
	}

	/**
	 * Returns the manager of the channel, or null for no channel.
	 */
	public static KpiChannelManager lookupKpiManger(Reference<Channel> channel) {
		if (channel == null) {
			return null;
		}
		// computeIfAbsent yields one counter per channel even under concurrent lookups; Reference
		// must provide equals and hashCode.
		return MANAGERS.computeIfAbsent(channel, key -> new ChannelCounter());
	}

	/**
	 * Counts the items of a channel that wait in the queue and those that have left it.
	 */
	static final class ChannelCounter implements KpiChannelManager {

		private final AtomicLong waiting = new AtomicLong();

		private final AtomicLong handled = new AtomicLong();

		@Override
		public void onItemEnqueued() {
			waiting.incrementAndGet();
		}

		@Override
		public void onItemDequeued() {
			// waiting goes up and down with the queue, handled only up; a dequeue without an
			// enqueue drives waiting below zero.
			waiting.decrementAndGet();
			handled.incrementAndGet();
		}
	}
}
