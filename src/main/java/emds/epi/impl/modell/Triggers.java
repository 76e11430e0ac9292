/*
 * Builds the trigger of a process event from the scenario file's XML. create looks through the
 * event element's children and builds the first one whose local name is a known trigger class.
 * TriggerBase resolves the parameter children once, in its constructor, through the scenario.
 * Subclasses resolve their references to other scenario elements through scenario.reference when
 * they are built, and read their plain attributes through the ModellObject helpers on each getter
 * call. getExternalParticipant returns null in the base; the message, signal and human triggers
 * override it to return the element they reference.
 */
package emds.epi.impl.modell;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.Timing;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The triggers of events. A trigger is the child element of an event named as its class, with the
 * attribute throwing (default false) and &lt;parameter&gt; children: the parameters the trigger
 * hands to the process (INPUT or IN_OUT) or takes from it (OUTPUT or IN_OUT).
 */
public final class Triggers {

	private Triggers() {
	}

	/**
	 * Creates the trigger of an event from the first child of the event's element that names a
	 * trigger.
	 *
	 * @return the trigger, or null when the event has none
	 */
	static Trigger create(ProcessScenarioImpl scenario, Element event) throws ConfigurationException {
		// Only the first child with a known name is used, and any later trigger children are
		// ignored. Children with other names fall into the empty default branch, so a trigger that
		// follows an unknown child is still found.
		for (Element element : ModellObject.children(event, null)) {
			switch (element.getLocalName()) {
			case "MessageTrigger":
				return new MessageTrigger(scenario, element);
			case "SignalTrigger":
				return new SignalTrigger(scenario, element);
			case "TimerTrigger":
				return new TimerTrigger(scenario, element);
			case "HumanTrigger":
				return new HumanTrigger(scenario, element);
			case "ErrorResult":
				return new ErrorResult(scenario, element);
			case "ErrorTrigger":
				return new ErrorTrigger(scenario, element);
			case "ManualRecoveryTrigger":
				return new ManualRecoveryTrigger(scenario, element);
			case "LogTrigger":
				return new LogTrigger(scenario, element);
			default:
			}
		}
		// Reached when no child has a trigger name, which includes an event element with no
		// children at all.
		return null;
	}

	/**
	 * Base of the triggers.
	 */
	public abstract static class TriggerBase extends ModellObject implements Trigger {

		private static final long serialVersionUID = 1L;

		private final List<Parameter> parameters;

		TriggerBase(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(element);
			// The parameters are resolved once, here. getProperties returns this same list and
			// does not look at its scenario arguments.
			parameters = scenario.parameters(element, "parameter");
		}

		public boolean isThrowingEvent() {
			return bool("throwing", false);
		}

		public Reference<? extends ScenarioElement> getExternalParticipant() {
			// Null by default. MessageTrigger, SignalTrigger and HumanTrigger override this to
			// return their referenced element.
			return null;
		}

		/**
		 * @return the &lt;parameter&gt; children (resolved when the scenario is read)
		 */
		public List<Parameter> getProperties(ProcessScenarioReader processScenario,
				ProcessScenarioReader participantScenario) {
			// Both reader arguments are unused, so every call returns the same list that was built
			// in the constructor.
			return parameters;
		}

		@Override
		public String toString() {
			// Only the simple class name is returned, for example "TimerTrigger", with no
			// attribute values.
			return getClass().getSimpleName();
		}
	}

	/**
	 * Attributes participant (a channel or service provider), operation (a service interface),
	 * port and transactionMode; &lt;correlation&gt; children.
	 */
	public static class MessageTrigger extends TriggerBase implements emds.epi.decl.modell.process.MessageTrigger {

		private static final long serialVersionUID = 1L;

		private final Reference<ScenarioElement> participant;

		private final Reference<ServiceInterface> operation;

		private final List<Correlation> correlations;

		MessageTrigger(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
			// The participant attribute is read with required, so a missing attribute fails the
			// constructor with a ConfigurationException. The operation is read with text and may
			// be absent from the element.
			participant = scenario.reference(required(element, "participant"), ScenarioElement.class);
			operation = scenario.reference(text("operation"), ServiceInterface.class);
			correlations = ModellParts.correlations(scenario, element);
		}

		@SuppressWarnings("rawtypes")
		public Reference getParticipant() {
			return participant;
		}

		@Override
		public Reference<? extends ScenarioElement> getExternalParticipant() {
			return participant;
		}

		public Reference<ServiceInterface> getOperation() {
			return operation;
		}

		public String getPort() {
			return text("port");
		}

		public TransactionQOS.TransactionMode getTransactionMode() {
			// When the attribute is absent, the mode falls back to PROCESS_TA.
			return constant("transactionMode", TransactionQOS.TransactionMode.PROCESS_TA);
		}

		public List<Correlation> getCorrelations() {
			return correlations;
		}
	}

	/**
	 * Attributes serviceInterface, subscription (a topic name {namespace}localName) and durable.
	 */
	public static class SignalTrigger extends TriggerBase implements emds.epi.decl.modell.process.SignalTrigger {

		private static final long serialVersionUID = 1L;

		private final Reference<ServiceInterface> serviceInterface;

		SignalTrigger(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
			serviceInterface = scenario.reference(text("serviceInterface"), ServiceInterface.class);
		}

		public boolean isThrowing() {
			// This has the same value as isThrowingEvent, the throwing attribute, which defaults
			// to false.
			return isThrowingEvent();
		}

		public boolean isDurable() {
			return bool("durable", false);
		}

		public QName getSubscription() {
			return qname("subscription");
		}

		public Reference<ServiceInterface> getServiceInterface() {
			return serviceInterface;
		}

		@Override
		public Reference<? extends ScenarioElement> getExternalParticipant() {
			return serviceInterface;
		}
	}

	/**
	 * Attribute delay (fires once, the delay after the timing is asked for, i.e. after the token
	 * arrived or the model was activated) or interval (fires again and again), each as
	 * "&lt;amount&gt; &lt;unit&gt;"; attribute preserveEvents.
	 */
	public static class TimerTrigger extends TriggerBase implements emds.epi.decl.modell.process.TimerTrigger {

		private static final long serialVersionUID = 1L;

		TimerTrigger(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
			// The two null tests are compared, so the constructor throws when both attributes are
			// missing or both are present. With delay="10" alone, the test is false == true, so no
			// exception is thrown.
			if ((text("delay") == null) == (text("interval") == null)) {
				throw new ConfigurationException("<TimerTrigger> needs either the attribute delay or interval");
			}
		}

		public Timing getTiming() {
			// An interval takes priority and is parsed by the duration helper. Because of the
			// constructor check, delay is always present whenever interval is null.
			Duration interval = duration("interval");
			if (interval != null) {
				return new ModellParts.IntervalTiming(interval);
			}
			// The delay is trimmed and then split on whitespace. For example, " 10" gives ["10"],
			// so the timer is DelayedTimer(SECOND, 10). A second token must exactly match a
			// TimeUnit constant name, or valueOf throws IllegalArgumentException. A first token
			// that is not a number makes parseInt throw NumberFormatException.
			String[] delay = text("delay").trim().split("\\s+");
			return new DelayedTimer(delay.length > 1 ? TimeUnit.valueOf(delay[1]) : TimeUnit.SECOND, Integer.parseInt(delay[0]));
		}

		public boolean isPreserveEvents() {
			return bool("preserveEvents", false);
		}
	}

	/**
	 * Attribute humanInteraction.
	 */
	public static class HumanTrigger extends TriggerBase implements emds.epi.decl.modell.process.HumanTrigger {

		private static final long serialVersionUID = 1L;

		private final Reference<HumanInteraction> humanInteraction;

		HumanTrigger(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
			// The reference is required: building the trigger fails with a ConfigurationException
			// when the humanInteraction attribute is missing.
			humanInteraction = scenario.reference(required(element, "humanInteraction"), HumanInteraction.class);
		}

		public Reference<HumanInteraction> getHumanInteraction() {
			return humanInteraction;
		}

		@Override
		public Reference<? extends ScenarioElement> getExternalParticipant() {
			return humanInteraction;
		}
	}

	/**
	 * ErrorResult, ErrorTrigger and ManualRecoveryTrigger add nothing to the base; each carries
	 * only its parameters and the throwing flag.
	 */
	public static class ErrorResult extends TriggerBase implements emds.epi.decl.modell.process.ErrorResult {

		private static final long serialVersionUID = 1L;

		ErrorResult(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
		}
	}

	public static class ErrorTrigger extends TriggerBase implements emds.epi.decl.modell.process.ErrorTrigger {

		private static final long serialVersionUID = 1L;

		ErrorTrigger(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
		}
	}

	public static class ManualRecoveryTrigger extends TriggerBase implements
			emds.epi.decl.modell.process.ManualRecoveryTrigger {

		private static final long serialVersionUID = 1L;

		ManualRecoveryTrigger(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
		}
	}

	/**
	 * Attributes format, level (SEVERE, WARNING or INFO), processLog, scenarioLog, eventLog,
	 * orchestraLog (default true), sysLog, enqueueSysLog and sysLogTargets (names separated by
	 * commas).
	 */
	public static class LogTrigger extends TriggerBase implements emds.epi.decl.modell.process.LogTrigger {

		private static final long serialVersionUID = 1L;

		LogTrigger(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element);
		}

		public String getLogFormat() {
			return text("format", "");
		}

		public String getLogLevel() {
			// The level is passed on as a plain string, with INFO when the attribute is absent.
			return text("level", "INFO");
		}

		public boolean isProcessLog() {
			return bool("processLog", false);
		}

		public boolean isScenarioLog() {
			return bool("scenarioLog", false);
		}

		public boolean isEventLog() {
			return bool("eventLog", false);
		}

		public boolean isOrchestraLog() {
			// This flag defaults to true, while every other log flag here defaults to false.
			return bool("orchestraLog", true);
		}

		public boolean isSysLog() {
			return bool("sysLog", false);
		}

		public boolean isEnqueueSysLog() {
			return bool("enqueueSysLog", false);
		}

		public List<String> getSysLogTargets() {
			String targets = text("sysLogTargets");
			// For example, " a, b ,c " is trimmed and then split on commas together with their
			// surrounding whitespace, giving [a, b, c]. The list from Arrays.asList has a fixed
			// size. When the attribute is absent, a new empty ArrayList is returned.
			return targets != null ? Arrays.asList(targets.trim().split("\\s*,\\s*")) : new ArrayList<String>();
		}
	}
}
