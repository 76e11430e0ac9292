package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.util.Duration;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Base of work items: priority, creation time, source, recipient and target node, and the retry
 * policy. A failed item is retried while its exception is a repeatable TechnicalException and the
 * maximum number of tries is not reached; the delay between tries doubles from the error delay up
 * to the maximum error delay. Otherwise the error goes to onPropagateErrorToInitiator.
 */
public abstract class AbstractWorkItem implements WorkItem {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger("emds.runtime");

	protected int priority;

	/** Creation (reference) time in milliseconds. */
	protected long creationDate;

	protected EventSource eventSource;

	protected QName recipient;

	/** The node that must execute the item, or null. */
	protected String targetNode;

	/**
	 * Queue defaults. The setters below replace them, and setUserDefined marks them as chosen by
	 * the model.
	 */
	private int maxNumberOfTries = 3;

	private long errorDelay = 5000L;

	private long maxErrorDelay = 300000L;

	private boolean userDefined = false;

	private int numberOfTries = 0;

	/**
	 * No target node, so any node may execute the item.
	 */
	public AbstractWorkItem(int priority, long creationDate, EventSource eventSource, QName recipient) {
		this(priority, creationDate, eventSource, recipient, null);
	}

	public AbstractWorkItem(int priority, long creationDate, EventSource eventSource, QName recipient,
			String targetNode) {
		this.priority = priority;
		this.creationDate = creationDate;
		this.eventSource = eventSource;
		this.recipient = recipient;
		this.targetNode = targetNode;
	}

	/**
	 * Counts the try; subclasses call it first and then do their work.
	 */
	public void process() throws EpiBaseException {
		// numberOfTries is a plain serializable field, so a serialized item keeps its count of
		// tries.
		numberOfTries++;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("processing (try " + numberOfTries + ") " + getDescription());
		}
	}

	public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException {
		// The count is raised by process() before the work runs. With the default of 3 it is 3
		// after the third failure, so the item runs at most three times before the error is
		// discarded.
		if (e instanceof TechnicalException && ((TechnicalException) e).canRepeatAction()
				&& numberOfTries < maxNumberOfTries) {
			logger.log(Level.WARNING, "work item failed, retry " + numberOfTries + " of " + maxNumberOfTries + " in "
					+ getErrorDelay() + " ms: " + getDescription(), e);
			return ERROR_RETRY;
		}
		// Errors that cannot be repeated, and the last allowed failure, reach the initiator once
		// here; the item is then dropped.
		onPropagateErrorToInitiator(e, getDescription());
		return ERROR_DISCARD;
	}

	/**
	 * Asked by the queue when the item failed on a persistent queue: true retries the item after
	 * its error delay without calling onErrorOccured. By default onErrorOccured decides.
	 */
	public boolean overwriteRetyWhenPersistent(Exception e) throws EpiBaseException {
		return false;
	}

	/**
	 * Hands an error that is not retried (any more) to the one who created the item.
	 */
	protected abstract void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException;

	/**
	 * Publishes a system event about this item.
	 */
	public void sendNotification(EventType type, EventAction action, String message) {
		// The event service is looked up by name on every call.
		ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient()
				.publishEvent(new SystemEvent(type, eventSource, action, getDescription() + ": " + message, null, null));
	}

	public String getDescription() {
		// Used in every log line and notification. A null recipient prints as "null".
		return getClass().getSimpleName() + " for " + recipient;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getCreationTime() {
		return creationDate;
	}

	public QName getRecipient() {
		return recipient;
	}

	public String getRequiredTargetNode() {
		return targetNode;
	}

	public EventSource getEventSource() {
		return eventSource;
	}

	public boolean isAllowedToProcess() throws EpiBaseException {
		return true;
	}

	public void setWorkItemIsReEexecuted() {
	}

	public void setMaxNumberOfTries(int maxNumberOfTries) {
		this.maxNumberOfTries = maxNumberOfTries;
	}

	public void setErrorDelay(Duration errorDelay) {
		// Only the milliseconds are kept; a null Duration throws here.
		this.errorDelay = errorDelay.getMillis();
	}

	public void setMaxErrorDelay(Duration maxErrorDelay) {
		this.maxErrorDelay = maxErrorDelay.getMillis();
	}

	/**
	 * Marks the retry settings as chosen by the model rather than the queue defaults.
	 */
	public void setUserDefined(boolean userDefined) {
		this.userDefined = userDefined;
	}

	/**
	 * Milliseconds to wait before the next try: the error delay, doubled with every failed try,
	 * at most the maximum error delay.
	 */
	public long getErrorDelay() {
		long delay = errorDelay;
		// Doubles once per failed try after the first and stops as soon as the cap is reached, so
		// the product cannot overflow. With 5000 and 300000: try 1 waits 5000, try 2 10000, try 3
		// 20000, and try 7 reaches 320000, which is capped to 300000.
		for (int i = 1; i < numberOfTries && delay < maxErrorDelay; i++) {
			delay *= 2;
		}
		// The outer max keeps the delay at errorDelay at least when the maximum error delay is set
		// below it; with no try counted yet the result is errorDelay.
		return Math.max(errorDelay, Math.min(delay, maxErrorDelay));
	}
}
