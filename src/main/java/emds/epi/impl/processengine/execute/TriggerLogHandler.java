/*
 * Carries out a log trigger: configure derives the levels and the message format from the trigger
 * once, and onEnter then sends the token's MESSAGE variable to each output the trigger enables
 * before moving the token on. The raw message goes to the process token event and to syslog.
 * Syslog output is either queued, one item per target, or logged directly through a syslog client
 * component found at run time. The message is then expanded through the configured format and goes
 * to the system event, the user logger and the scenario logger. Recovery runs onEnter again, so
 * every enabled output is repeated.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.LogTrigger;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.queue.SyslogWorkItem;
import emds.log.context.EmdsLogger;
import emds.util.Duration;
import emds.util.EventHelper;
import emds.util.ParameterParser;
import emds.util.TimeUnit;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixvarex.syslog.SyslogClientAPI;
import ixvarex.syslog.SyslogInvocationResult;
import ixvarex.syslog.SyslogLevel;

import sofxt.framework.api.ComponentDirectoryFactory;
import sofxt.framework.api.ComponentInstanceInfo;
import sofxt.framework.api.session.SessionManager;

/**
 * implements the handler of a log trigger.
 *
 */
public class TriggerLogHandler implements InstanceTriggerHandler {
	/**
	 * Only used to report failures to obtain the syslog client; the log output itself goes through
	 * java.util.logging loggers.
	 */
	private static final Logger logger = LoggerFactory.getLogger("emds.runtime.event");

	private LogTrigger logTrigger;
	private Level level;
	private EventType eventType;
	/**
	 * configure sets this in each of its three branches, so NOTICE here only matters before
	 * configure has run.
	 */
	private SyslogLevel syslogLevel = SyslogLevel.NOTICE;
	private String processScenarioID;
	private Reference<ProcessModell> processModelRef;
	private String processModelName;
	private String eventName;
	private int eventId;
	/**
	 * Built from the trigger's log format; it fills in PROCESS, TOKEN, MESSAGE, NAME and
	 * PROCESS_MODEL for the event, orchestra and scenario logs.
	 */
	private ParameterParser messageBuider;

	@Override
	public void configure(Event event, Trigger trigger)
			throws EpiBaseException {
		this.logTrigger = (LogTrigger) trigger;

        ProcessModell processModel = event.getProcessModell();
		this.processScenarioID = processModel.getProcessScenarioID();
        this.processModelRef = processModel.getReference();
		this.processModelName = processModel.getName();
		this.eventName = event.getDisplayText();
		this.eventId = event.getID();
		this.messageBuider = new ParameterParser(this.logTrigger.getLogFormat());

		// Only the exact strings SEVERE and WARNING are recognized; any other value, including
		// lower-case spellings, falls back to INFO, EventType.INFO and syslog NOTICE.
		String slevel = this.logTrigger.getLogLevel();
		if (slevel.equals("SEVERE")) {
			this.level = Level.SEVERE;
			this.eventType = EventType.ERROR;
			this.syslogLevel = SyslogLevel.ERROR;
		} else if (slevel.equals("WARNING")) {
			this.level = Level.WARNING;
			this.eventType = EventType.WARNING;
			this.syslogLevel = SyslogLevel.WARN;
		} else {
			this.level = Level.INFO;
			this.eventType = EventType.INFO;
			this.syslogLevel = SyslogLevel.NOTICE;
		}
	}

	/**
	 * @return the assigned BPMN trigger instance
	 */
	public Trigger getTrigger() {
		return this.logTrigger;
	}

	/**
	 * retrieves the value of the specified variable, if not defined the
	 * given default value is returned
	 *
	 * @param localVars
	 * @param variable
	 * @param defaultValue
	 * @return
	 */
	private <T> T getWithDefault(VariableContainer localVars,
			String variable, T defaultValue) {
		// A variable that is present but set to null counts as undefined and also yields the
		// default.
		Object data = null;
		data = localVars.getVariable(variable);
		if (data != null)
			return (T) data;
		return defaultValue;
	}

	static final Boolean BOOLEAN_TRUE = new Boolean(true);
	static final Boolean BOOLEAN_FALSE = new Boolean(false);

	@Override
	public void onEnter(ProcessToken processToken,
			VariableContainer localVars) throws EpiBaseException {
		// A missing MESSAGE variable gives the fixed fallback text, so the later steps always work
		// on a non-null message.
		String message = getWithDefault(localVars, "MESSAGE", "No information available");
		// The process token event gets the raw message, not the formatted text built further down.
		if (this.logTrigger.isProcessLog()) {
			ProcessEventHelper
					.publishProcessTokenEvent(this.eventType,
							EventSource.PROCESS_ENGINE,
							EventActionsProcess.ON_INFO, processToken,
							this.eventId, localVars, message);
		}
		if (this.logTrigger.isSysLog()) {
			List<String> syslogNames = this.logTrigger.getSysLogTargets();
			SyslogClientAPI syslogclient = null;
			try {
				// Default package prefix, used when no component named SyslogClient is found; the
				// first matching component overrides it.
				String packageName = "syslog-client";

				for(ComponentInstanceInfo info: ComponentDirectoryFactory.getInstance().getComponentInstances()) {
					String name = info.getComponentName();
					if ("SyslogClient".equals(name)) {
						packageName = info.getOwningApplicationPackage();
						break;
					}
				}
				// For example, a SyslogClient component owned by package app gives the service
				// name app.SyslogClient.
				String serviceName = packageName + ".SyslogClient";

				syslogclient = ComponentDirectoryFactory.getInstance().
						getComponent(serviceName, SyslogClientAPI.class);
				if (syslogclient == null)
					logger.error("failed to get syslogClient {}.", serviceName);
			} catch (Throwable t) {
				logger.error("failed to get syslogClient", t);
			}
			if (syslogclient != null) {
				// Messages that start with an AuditMessage element get the fixed audit MSGID. All
				// others use the event name made syslog-safe, e.g. Größe 1 becomes Groesse_1.
				boolean isATNA = message.startsWith("<AuditMessage>");
				String MSGID = isATNA ? "IHE+RFC-3881" : toSyslogName(this.eventName);
				String PROCID = toSyslogName(SessionManager.inferGlobalSessionIdentifier());
				// Enqueued delivery hands the message to a persistent sequential queue, so sending
				// happens later and a failed send is retried.
				if (this.logTrigger.isEnqueueSysLog()) {
					QualityOfService qos = QualityOfService.PERSISTENT;
					QueueFactory factory = ServiceRegistry
							.getServiceInstance("QueueEngine",
								QueueFactory.class);

					WorkQueueClient client = factory.lookupQueue(
							"Fifo.Sequential",
							"syslog", qos);
					// No configured targets means every syslog name the client knows.
					if (syslogNames == null || syslogNames.isEmpty()) {
						syslogNames = syslogclient.getSyslogNames();
					}
					for (String syslogName : syslogNames) {
						SyslogWorkItem workItem = new SyslogWorkItem(
								this.processModelRef, this.eventId,
								syslogName,
								this.syslogLevel, PROCID, MSGID, message, qos);
						// Each item is tried up to 300 times, with at most two minutes between
						// failed attempts.
						workItem.setMaxNumberOfTries(300);
						workItem.setMaxErrorDelay(new Duration(2, TimeUnit.MINUTE));
						workItem.setUserDefined(true);
						// The topic is named after the target, so each syslog target gets its own
						// topic on the queue.
						QName topicName = new QName("urn:syslog", syslogName);
						client.addWorkItem(workItem, topicName);
					}
				} else {
					List<SyslogInvocationResult> results
							= syslogclient.log(syslogNames, this.syslogLevel,
									PROCID, MSGID, message);
					// Results are inspected only when exactly one came back. A failing single
					// result throws here, before the token leaves the event.
					if (results.size() == 1) {
						for(SyslogInvocationResult result : results) {
							if (result.getErrorMessage() != null) {
								throw new TechnicalException(result.getLogMessage(), true);
							} else if (result.getThrowable() != null) {
								throw new TechnicalException(result.getLogMessage(),
										result.getThrowable(), true);
							}
						}
					}

				}
			} else if (this.logTrigger.isOrchestraLog() == false) {
				// Fallback when no syslog client was found: the raw message goes to the user
				// logger at INFO, unless the orchestra log below will write to that same logger
				// anyway.
				java.util.logging.Logger logger = java.util.logging.Logger.getLogger("emds.runtime.userlogging");
				logger.info(message);
			}
		}

		Map<String, Object> props = new HashMap<String, Object>();
		props.put("PROCESS", processToken.getProcessInstance()
				.getProcessIdentifier());
		props.put("TOKEN", processToken.getTokenIdentifier());
		props.put("MESSAGE", message);
		props.put("NAME", this.eventName);
		props.put("PROCESS_MODEL", this.processModelName);
		// From here on message holds the formatted text, so the event, orchestra and scenario logs
		// see the format output rather than the raw variable.
		message = this.messageBuider.buildText(props);

		if (this.logTrigger.isEventLog()) {
			SystemEvent tokenEvent = new SystemEvent(this.eventType,
					EventSource.PROCESS_ENGINE,
					EventActionsProcess.ON_INFO, message,
					EventHelper.createScenarioContext(
							message,
							this.processScenarioID,
							EventHelper.createElementContext(
									this.processModelRef,
									this.eventId), null), null);

			EventService eventService = ServiceRegistry.getServiceInstance(
					"EventEngine", EventService.class);
			EventClient eventClient = eventService.getEventClient();
			eventClient.publishEvent(tokenEvent);
		}

		if (this.logTrigger.isOrchestraLog()) {
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger("emds.runtime.userlogging");
			logger.log(this.level, message);
		}
		if (this.logTrigger.isScenarioLog()) {
			try {
				// Opening the per-scenario logger can fail with an IOException. That failure is
				// reported to the user logger and does not stop the token.
				java.util.logging.Logger logger = EmdsLogger.getLogger(this.processScenarioID);
				logger.log(this.level, message);
			} catch (IOException e) {
				java.util.logging.Logger logger = java.util.logging.Logger.getLogger("emds.runtime.userlogging");
				logger.log(Level.SEVERE, "Failed to write scenario log", e);
			}
		}
		// Leaving with the SUCCESS edge is the last step, so an exception from any output above
		// keeps the token in this event.
		processToken.getCurrentState().leave(processToken, ProcessSignal.SUCCESS.getOutgoingEdge());
	}

	/**
	 * Converts a name into a syslog token: umlauts are transliterated,
	 * whitespace becomes '_', control and other non-ASCII characters are dropped.
	 * 
	 * @param name
	 * @return
	 */
	private static String toSyslogName(String name) {
		// Characters from the ASCII range up to '~' are kept, except that whitespace becomes '_'
		// and other characters below '!' are skipped. For example, a tab in "a<tab>b" gives a_b, é
		// is dropped and ß becomes ss.
		int nlen = name.length();
		StringBuilder builder = new StringBuilder(nlen + 20);
		for (int idx = 0; idx < nlen; ++idx) {
			char ch = name.charAt(idx);
			if (ch > '~') {
				switch (ch) {
				case 'Ä': builder.append("Ae"); break;
				case 'Ö': builder.append("Oe"); break;
				case 'Ü': builder.append("Ue"); break;
				case 'ä': builder.append("ae"); break;
				case 'ö': builder.append("oe"); break;
				case 'ü': builder.append("ue"); break;
				case 'ß': builder.append("ss"); break;
				}
			} else {
				if (Character.isWhitespace(ch)) {
					ch = '_';
				} else if (ch < '!') {
					continue;
				}
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	@Override
	public void onActivate() throws EpiBaseException {
		// nothing to do
	}

	@Override
	public void onLeave(ProcessToken token, String transition) throws EpiBaseException {

	}

	@Override
	public void suspendProcessToken(ProcessToken processtoken)
			throws EpiBaseException {
		// nothing to do

	}

	@Override
	public void cancel(ProcessToken token) throws EpiBaseException {
		// nothing to do

	}

	public void unInstall() throws EpiBaseException {
		// nothing to do

	}

	@Override
	public void recoverProcessToken(ProcessToken processToken,
			VariableContainer localVars) throws EpiBaseException {
		// Recovery repeats the whole of onEnter: all enabled outputs are sent again and, when
		// queued, new syslog work items are added.
		onEnter(processToken, localVars);
	}

	@Override
	public boolean wantLog() {
		return false;
	}

	/**
	 *
	 * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#getBusinessEvent()
	 */
	@Override
	public BusinessEvent getBusinessEvent() {
		// A log trigger provides no business event template.
		return null;
	}

}
