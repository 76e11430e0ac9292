package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.HumanTrigger;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.processengine.StaticTriggerHandler;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.processengine.StrategyUtil;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import ixvarex.worklist.HumanInteractionHelper;
import ixvarex.worklist.WorklistServiceAdapter;
import ixvarex.worklist.controller.WorkListItemStartListener;
import ixvarex.worklist.failure.WorkListException;

/**
 * This implementation of a static trigger handler will register a listener
 * for the provided static trigger. When a matching work list entry is started this
 * process will get triggered
 */
public class HumanStaticTriggerHandler implements StaticTriggerHandler {
    public static final String CREDENTIAL_PARAMETER = "USERNAME";
    public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
    public static final String CREDENTIAL_NAME = "CREDENTIAL_NAME";
    public static final String CREDENTIAL_PRINCIPAL = "Principal";
    private HumanTrigger trigger;
    private QualityOfService qos;
    private Event event;
    private QName senderName;
    private BusinessEvent eventTemplate;
    // Specifies if the start activities should be mapped into a hashmap or
    // place inside java message object
    private boolean useMessage;

    /**
     * Configures the static trigger handler with the definition of the event
     * and the listening trigger
     */
    @Override
    public void configure(Event event, Trigger trigger) throws EpiBaseException {
        // The cast fails with ClassCastException if a trigger other than HumanTrigger is
        // configured here.
        this.trigger = (HumanTrigger) trigger;
        this.event = event;
        this.senderName = event.getUniqueName();
        this.qos = StrategyUtil.getQualityOfServiceForStartEvent(event.getProcessModell());
        // Get human interaction to check if message is required
        PersistenceService persistenceService=ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader processScenario=persistenceService.getProcessScenarioReader(event.getProcessModell().getProcessScenarioID());
        HumanInteraction humanInteraction=processScenario.load(this.trigger.getHumanInteraction());
        // The human interaction is loaded once at configure time, so later changes to its message
        // setting take effect only after reconfiguring.
        this.useMessage=humanInteraction.isUseMessage();
    }

    /**
     * Helper method to trigger the standard orchestration process associated
     * with the listened event. The resultParameters are optional resultdata.
     * The principal is the second parameter provided by the callback event.
     * It contains attributes like the id and name of the user logged on
     * 
     * @param resultParameters
     * @param principal
     * @throws EpiBaseException
     */
    private void startOrchestraProcessModell(Map<String, Object> resultParameters, PrincipalReference principal) throws EpiBaseException {
        FiredEvent externalEvent = new FiredEvent(event.getUniqueName(), qos, event.getProcessModell().getReference());
        // Only a UserInfo principal is attached as user info. Other principal types still supply
        // the credential properties below.
        if (principal instanceof UserInfo) {
            externalEvent.setUserInfo((UserInfo) principal);
        }
        if (resultParameters != null) {
            if(useMessage) {
                // With useMessage the whole result map is wrapped as one message under
                // RESPONSE_PARAMETERS. Otherwise each entry becomes its own event property.
                externalEvent.getEventProperties().getProperties().put("RESPONSE_PARAMETERS", HumanInteractionHelper.createMessage(resultParameters));
            }
            else {
                // Result entries are copied before the credential keys are written, so a result
                // named USERNAME, CREDENTIAL_ID, CREDENTIAL_NAME or Principal is overwritten
                // below.
                externalEvent.getEventProperties().getProperties().putAll(resultParameters);
            }
        }
        // The same identifier goes under both USERNAME and CREDENTIAL_ID. A null principal fails
        // here with a NullPointerException, even though the UserInfo check above tolerates it.
        externalEvent.getEventProperties().getProperties().put(CREDENTIAL_PARAMETER, principal.getPrincipalIdentifier());
        externalEvent.getEventProperties().getProperties().put(CREDENTIAL_ID, principal.getPrincipalIdentifier());
        externalEvent.getEventProperties().getProperties().put(CREDENTIAL_NAME, principal.getDisplayName());
        externalEvent.getEventProperties().getProperties().put(CREDENTIAL_PRINCIPAL, principal);
        // Create a fake event and pass it to the event engine to trigger the
        // corresponding process
        ExternalEvent aEvent = new ExternalEvent(-1, externalEvent.getSender(), externalEvent, externalEvent.getQualityOfService());
        // The event gets -1 as its identifier and is processed at once on the calling thread.
        // Failures surface to onStart as EpiBaseException.
        aEvent.process();
    }

    /**
     * This listener is called by the service adapter in order to signal that a
     * work list item is started and the corresponding process should get
     * triggered
     */
    public class HumanInteractionProcessStartListener implements WorkListItemStartListener {
        private static final long serialVersionUID = -1688062850082326866L;

        public HumanInteractionProcessStartListener() {
        }

        @Override
        public void onStart(String entryIdentifier, Map<String, Object> resultParameters, PrincipalReference principal) throws WorkListException {
            // The listener always passes a non-null map, so startOrchestraProcessModell's null
            // branch is never reached from here.
            Map<String, Object> result = new HashMap<String, Object>();
            if (resultParameters != null) {
                // Create local copy
                result.putAll(resultParameters);
            }
            try {
                startOrchestraProcessModell(result, principal);
            } catch (EpiBaseException e) {
                // Any engine failure while starting is rethrown to the worklist as a
                // WorkListException.
                throw new WorkListException("Failed to start workflow", e, true);
            }
        }
    }

    /**
     * Called to activate the static event trigger. All triggers will be active
     * when the process is checked in and will get deactivated when the process
     * is checked off
     */
    @Override
    public void activate() throws EpiBaseException {
        // Register callback for human trigger handler
        WorklistServiceAdapter startService = ServiceRegistry.getServiceInstance("WorklistServiceAdapter", WorklistServiceAdapter.class);
        // Without a worklist adapter, activation fails rather than leaving the trigger silently
        // inactive.
        if (startService == null) {
            throw new ConfigurationException("Invalid configuration. Worklist integration is not active");
        }
        // We use the human interaction qualified name to set it as key
        startService.registerCallback(trigger.getHumanInteraction().getQualifiedName().toString(), new HumanInteractionProcessStartListener());
    }

    /**
     * Called to deactivate the static trigger. The static trigger may or may
     * not get unregistered silently if necessary.
     * 
     * @throws EpiBaseException
     */
    @Override
    public void deActivate() throws EpiBaseException {
        // Deregister callback for start events
        WorklistServiceAdapter startService = ServiceRegistry.getServiceInstance("WorklistServiceAdapter", WorklistServiceAdapter.class);
        // Unlike activate, there is no null check here, so a missing adapter causes a
        // NullPointerException. The key must match the one used in registerCallback.
        startService.removeCallback(trigger.getHumanInteraction().getQualifiedName().toString());
    }

    public Trigger getTrigger() {
        return trigger;
    }

    @Override
    public void unInstall() throws EpiBaseException {
        // Nothing to do here - worklist entries remain in the system and
        // nothing happens since no callback is registered
    }

    @Override
    public QName getSenderName() {
        return senderName;
    }

    @Override
    public List<Parameter> getSourceParameters() {
        return TypeHelper.filterParameters(this.event.getTrigger().getProperties(null, null), TypeHelper.INPUT_FILTER, false);
    }

    @Override
    public BusinessEvent getBusinessEvent() {
        // eventTemplate is never assigned in this class, so this returns null.
        return this.eventTemplate;
    }

    @Override
    public boolean canStartDirect() {
        // Processes are only started through the worklist callback, never directly.
        return false;
    }

}
