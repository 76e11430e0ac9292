/*
 * Static trigger handler for start events fired by a timer. configure stores the event, trigger,
 * timer priority and quality of service, and activate must follow it: it picks a persistent or
 * volatile timer service from the trigger's preserve-events flag and registers a TimerFired job
 * unless one with the same identifier already exists. deActivate and unInstall share one path that
 * removes the job only for non-preserving triggers. The handler offers no business event and never
 * lets the dispatcher start processes directly.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.TimerTrigger;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.StaticTriggerHandler;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerHelper;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.processengine.StrategyUtil;
import emds.epi.impl.processengine.TimerFired;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

import javax.xml.namespace.QName;

public class TimerStaticTriggerHandler implements StaticTriggerHandler {
	private TimerTrigger trigger;
	private TimerFired timerHandler;
	private Event event;
	private QualityOfService qos;
	private int priority;

	@Override
	public void configure(Event target, Trigger trigger) throws EpiBaseException {
                ProcessEngine processEngine =  (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		event = target;
                // Timer priority uses the "Timer" key, separate from the start event's
                // "CreateProcess" priority.
                priority = processEngine.getPriority(target.getProcessModell().getPriority(),"Timer");
		this.trigger = (TimerTrigger) trigger;
		qos = StrategyUtil.getQualityOfServiceForStartEvent(event.getProcessModell());
	}

	@Override
	public List<Parameter> getSourceParameters() {
		// Source parameters are the trigger's properties passed through the input filter.
		return TypeHelper.filterParameters(event.getTrigger().getProperties(null, null), TypeHelper.INPUT_FILTER, false);
	}

	public Trigger getTrigger() {
		return trigger;
	}

	@Override
	public void activate() throws EpiBaseException {

		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);

		TimerService timerService = timerFactory.lookupService(trigger.isPreserveEvents() ? QualityOfService.PERSISTENT
				: QualityOfService.VOLATILE);

		TimerTrigger timerTrigger = trigger;
		timerHandler = new TimerFired(priority, event.getUniqueName(), qos, event.getProcessModell().getReference());
		// The existence check keeps repeated activation from registering a second job under the
		// same identifier.
		if (!timerService.checkJobExistence(timerHandler.getIdentifier())) {
			timerService.registerTimerJob(timerHandler, event.getUniqueName(), timerTrigger.getTiming(), TimerHelper
					.createFromEvent(event));
		}
	}

	@Override
	public void deActivate() throws EpiBaseException {
		// Deactivation removes the job the same way as uninstalling, so a later activate registers
		// it again.
		unInstall();
	}

	@Override
	public void unInstall() throws EpiBaseException {
		if (timerHandler != null) {
			// Jobs of preserving triggers stay registered; only the volatile service is checked
			// and cleaned.
			if (!trigger.isPreserveEvents()) {
				TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService",
						TimerFactory.class);
				TimerService timerService = timerFactory.lookupService(QualityOfService.VOLATILE);
				if (timerService.checkJobExistence(timerHandler.getIdentifier())) {
					timerService.unRegisterTimerEvent(timerHandler.getIdentifier());
				}
			}
			// Cleared in every case, so further calls do nothing until activate runs again.
			timerHandler = null;
		}
	}

	@Override
	public QName getSenderName() {
		return event.getUniqueName();
	}

	@Override
	public BusinessEvent getBusinessEvent() {
		// => timer has no business event
		return null;
	}

	@Override
	public boolean canStartDirect() {
		// Always false, so the start action built for this handler never starts a process
		// directly.
		return false;
	}
}
