package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.TimerTrigger;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerHelper;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.RuntimeContext;

/**
 * an intermediate event waiting for a timer expiration 'inside' a process
 */
public class TriggerTimerHandler implements InstanceTriggerHandler {

    private TimerTrigger timerTrigger;
    /**
     * the target where later proceed has to be called
     */
    private Event targetObject;
    /**
     * for an outgoing flow we have no de-registration even if the flow or a
     * parallel flow already executed
     */
    private boolean useDefaultSignal = true;

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#configure(emds.epi.decl.modell.process.Event,
     *      emds.epi.decl.modell.process.Trigger)
     */
    @Override
    public void configure(Event targetObjectArg, Trigger trigger) throws EpiBaseException {
        this.timerTrigger = (TimerTrigger) trigger;
        this.targetObject = targetObjectArg;
        // Only an intermediate event attached to a target (a boundary-style event) switches off
        // the default signal; all other events keep it on.
        if ((targetObjectArg instanceof EventIntermediate) && (((EventIntermediate) targetObjectArg).getTarget() != null)) {
            // is a primary end-side, primary side
            this.useDefaultSignal = false;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#wantLog()
     */
    @Override
    public boolean wantLog() {
        // we create the timer events always in process context -> want to be
        // logged
        return true;
    }

    /**
     * we are sure the process model is loaded !
     *
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#onActivate()
     */
    @Override
    public void onActivate() throws EpiBaseException {
    }

    public Trigger getTrigger() {
        return this.timerTrigger;
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#onEnter(emds.epi.decl.server.processengine.ProcessToken,
     *      emds.epi.decl.server.processengine.VariableContainer)
     */
    @Override
    public void onEnter(ProcessToken token, VariableContainer localVars) throws EpiBaseException {
        // register timer to the target object
        TimerFactory factory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        // The quality of service comes from the current runtime context here, while
        // suspendProcessToken derives it from the token; both must resolve to the same timer store
        // or the job is not found on suspend.
        TimerService service = factory.lookupService(RuntimeContext.obtainContext().getQualityOfService());
        // we generate a transition for each possible timer trigger
        // execution, this Job receives the decicated pair of token and
        // participant
        IntermediateTimerJob job = new IntermediateTimerJob(token, this.targetObject.getID(), this.useDefaultSignal);
        // An existing job with the same identifier is removed first so that re-entering, or
        // recovering via onEnter, restarts the timer instead of registering a second one.
        if (service.checkJobExistence(job.getIdentifier())) {
            service.unRegisterTimerEvent(job.getIdentifier());
        }
        service.registerTimerJob(job, this.targetObject.getUniqueName(), this.timerTrigger.getTiming(), TimerHelper
                .createFromFlowObject(this.targetObject));
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#onLeave(emds.epi.decl.server.processengine.ProcessToken,
     *      java.lang.String)
     */
    @Override
    public void onLeave(ProcessToken token, String transition) throws EpiBaseException {
        // de-register timer for the target object -- automatically for all
        // incoming transactions executed
        // onCancel takes care of? But could be latest when reaching "end" of
        // process -- so nothing to be done here
    }

    /**
     * unregister all timer, this is initited from the ftlh !!!
     *
     * {@inheritDoc}
     *
     * @param processtoken
     *            {@inheritDoc}
     * @throws EpiBaseException
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#suspendProcessToken(emds.epi.decl.server.processengine.ProcessToken)
     */
    @Override
    public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
        // unregister timer
        TimerFactory factory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        // A volatile token keeps its timer in the volatile store, every other token in the
        // persistent one.
        TimerService service = factory.lookupService(processtoken.isVolatile() ? QualityOfService.VOLATILE
                : QualityOfService.PERSISTENT);
        // The job name is built from token reference and target ID, which must match the
        // identifier IntermediateTimerJob produces in onEnter so the right job is removed.
        String jobName = IntermediateTimerJob.getTimerJobName(processtoken.getTokenReference(), this.targetObject.getID());
        if (service.checkJobExistence(jobName)) {
            // delete job entry for this timer
            service.unRegisterTimerEvent(jobName);
        }

    }

    /**
     * unregister all timer
     *
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#cancel(emds.epi.decl.server.processengine.ProcessToken)
     */
    @Override
    public void cancel(ProcessToken token) throws EpiBaseException {
        // unregister timer
        TimerFactory factory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        // Cancelling uses the context quality of service, like onEnter, so a cancel from a
        // different context than the one that registered the timer may look in the wrong store.
        TimerService service = factory.lookupService(RuntimeContext.obtainContext().getQualityOfService());
        String timerID = IntermediateTimerJob.getTimerJobName(token.getTokenReference(), this.targetObject.getID());
        if (service.checkJobExistence(timerID)) {
            // delete job entry for this timer
            service.unRegisterTimerEvent(timerID);
        }
    }

    /**
     * de-install all timer signals
     *
     * @throws EpiBaseException
     *             any internal error
     */
    public void unInstall() throws EpiBaseException {
        // NOOP
    }

    /**
     * a timer shall be recovered - once, and that's all, cause we don't know
     * where last the timer left eventually the right time !!!!
     * 
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#recoverProcessToken(emds.epi.decl.server.processengine.ProcessToken,
     *      emds.epi.decl.server.processengine.VariableContainer)
     */
    @Override
    public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
        // Recovery re-registers the timer from scratch with the full timing, so elapsed time
        // before the recovery is not credited.
        onEnter(processToken, localVars);
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#getBusinessEvent()
     */
    @Override
    public BusinessEvent getBusinessEvent() {
        // no business event here
        return null;
    }

}
