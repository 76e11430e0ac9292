package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.expression.ExpressionEvaluator;

import javax.xml.namespace.QName;

/**
 * Registered with the {@link MessageDispatcher} for the events of one sender: decides, through
 * its condition, whether an event is accepted and hands accepted events to its action.
 */
public abstract class ProcessTrigger {

	/** Where the trigger was defined, for the events it reports. */
	protected final ScenarioContext scenarioContext;

	/** Expression an event must fulfil, or null to accept every event. */
	protected final ExpressionEvaluator condition;

	/**
	 * Receives the accepted events. Its consumesEvent decides whether only the first matching
	 * waiting token gets an event.
	 */
	protected final TriggerAction action;

	/**
	 * Condition a correlation adds to the expression in condition.
	 */
	protected final PreCondition preCondition;

	/**
	 * Together with the sender, this is the key that unRegisterTrigger uses to remove the trigger.
	 */
	private final QName identifier;

	/**
	 * The dispatcher registers the trigger under this sender and hands it that sender's events.
	 */
	private final QName sender;

	/**
	 * @param identifier name under which the trigger is registered and removed again
	 * @param sender sender whose events the trigger receives
	 */
	protected ProcessTrigger(ScenarioContext scenarioContext, QName identifier, QName sender,
			ExpressionEvaluator condition, TriggerAction action, PreCondition preCondition) {
		// Nothing is checked here. A null condition means every event is accepted.
		this.scenarioContext = scenarioContext;
		this.identifier = identifier;
		this.sender = sender;
		this.condition = condition;
		this.action = action;
		this.preCondition = preCondition;
	}

	public QName getIdentifier() {
		return identifier;
	}

	public QName getSender() {
		return sender;
	}

	/**
	 * Handles one event of the sender.
	 * 
	 * @return true if the event must be delivered again later because no waiting token took it
	 */
	public abstract boolean processEvent(FiredEvent event) throws EpiBaseException;

	/** Called by the dispatcher before the trigger is registered. */
	public abstract void onRegisterTrigger() throws EpiBaseException;

	/** Called by the dispatcher after the trigger is removed. */
	public abstract void onUnRegisterTrigger() throws EpiBaseException;
}
