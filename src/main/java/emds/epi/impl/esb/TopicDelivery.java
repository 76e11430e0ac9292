/*
 * Queues the delivery of one service bus signal to a topic as a persistent work item. When
 * processed, it looks up the EnterpriseServiceRegistry service and hands the stored topic and
 * ServiceEvent to its deliver method. A TechnicalException marked repeatable makes the item retry;
 * any other failure goes to the base class. An error propagated to the initiator becomes an ERROR
 * system event that names the topic.
 */
package emds.epi.impl.esb;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

/**
 * A signal kept by a durable topic of the service bus until the topic's receiver takes it
 * (EnterpriseServiceRegistryImpl.deliver). It waits as long as the topic cannot take it.
 */
public class TopicDelivery extends AbstractWorkItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Recipient passed to the base work item for every delivery; its local part is the service
	 * name that process looks up.
	 */
	public static final QName RECIPIENT = new QName("urn:emds:service", "EnterpriseServiceRegistry");

	private final QName topic;

	private final ServiceEvent serviceEvent;

	public TopicDelivery(int priority, QName topic, ServiceEvent serviceEvent) {
		// The creation time is taken here, at construction, not when the item is later processed.
		super(priority, System.currentTimeMillis(), EventSource.SERVICE_BUS, RECIPIENT);
		this.topic = topic;
		this.serviceEvent = serviceEvent;
	}

	@Override
	public void process() throws EpiBaseException {
		super.process();
		((EnterpriseServiceRegistryImpl) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry",
				EnterpriseServiceRegistry.class)).deliver(topic, serviceEvent);
	}

	/**
	 * Tries again for as long as the topic is not ready to take the signal.
	 */
	@Override
	public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException {
		// Only a TechnicalException whose canRepeatAction is true is retried; isFirstTime is not
		// consulted here, so this method sets no limit on the retries.
		if (e instanceof TechnicalException && ((TechnicalException) e).canRepeatAction()) {
			return ERROR_RETRY;
		}
		return super.onErrorOccured(e, isFirstTime);
	}

	@Override
	protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
		// publishEventEnforced is used so that, with EventEngineImpl, the ERROR event is handed on
		// at once in a unit of work of its own instead of waiting for the current one or being
		// dropped with it.
		ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient()
				.publishEventEnforced(new SystemEvent(EventType.ERROR, EventSource.SERVICE_BUS, EventAction.UNDEFINED,
						"Failed to deliver a signal of topic " + topic + ". " + description, null,
						EventHelper.createFromThrowable("deliver signal", e)));
	}

	@Override
	public String getDescription() {
		return "TopicDelivery: \n  topic : " + topic + "\n  signal : " + serviceEvent.getServiceSignal();
	}

	public QualityOfService getQualityOfService() {
		return QualityOfService.PERSISTENT;
	}

	public ScenarioContext getContext() {
		return EventHelper.createScenarioContext(getDescription(), null, null, null);
	}

	public String getScenario() {
		return GLOBAL_SCOPE;
	}

	public VariableContainer getVariablesLock() {
		// The signal's parameters serve as the variables lock of this item.
		return serviceEvent.getParameters();
	}

	public boolean supportGlobalTransaction() {
		return false;
	}

	public boolean wantCooperativeScheduling() {
		return false;
	}
}
