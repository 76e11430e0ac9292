package emds.epi.decl.server.queuing;

/**
 * Registered with a queue (WorkQueueClient.registerQOSInforSource) to tell whether the system
 * is in a normal state; the queue holds back new work while a source reports otherwise.
 */
public interface QOSInfoSource {

	/**
	 * False makes the queue hold back new work until true again.
	 */
	boolean isSystemStateNormal();
}
