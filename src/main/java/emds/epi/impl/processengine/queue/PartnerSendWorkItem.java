/*
 * Fans one process message out to every subscription that PartnerService returns for a partner and
 * business object. process first checks the MSG, PARTNER (skipped when publishing) and
 * BUSINESSOBJECT variables. If no receiver is found, it queues a SUCCESS signal for the token at
 * once. Otherwise it creates one message list and queues a PartnerSendOperation for each
 * subscription, each carrying its own copy of the local variables plus ABONEMENT and TAIDENTIFIER.
 * Each operation also gets a PartnerSendEOPHandler that is given the total subscription count and
 * the shared message list name.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.partner.BOReceiver;
import emds.epi.decl.partner.EventActionsPartner;
import emds.epi.decl.partner.PartnerConstants;
import emds.epi.decl.partner.PartnerService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.esb.EsbHelper;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.Duration;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an outbound event.
 * 
 */
public class PartnerSendWorkItem extends WorkItemTask implements Serializable {
  private static Logger logger = LoggerFactory.getLogger("emds.runtime");
  private static final long serialVersionUID = 1L;
  /**
   * When true, no PARTNER variable is required and the partner name passed to findAllAbonments
   * stays null.
   */
  private boolean isPartnerPublish;
  private String scenarioIdentifier;
  /**
   * Not used here directly; it is handed to each subscription's completion handler.
   */
  private boolean throwErrorOnFailure;
  /**
   * Forwarded unchanged to every PartnerSendOperation created by process.
   */
  private OrchestraLink ownerElement;

  /**
   * Create a new work item.
   * 
   * @param activity
   * @param isPartnerPublish
   */
  public PartnerSendWorkItem(int activity, TokenReference tokenReference, VariableContainer localVars,
      QName recipient, boolean isPartnerPublish, boolean throwErrorOnFailure, String scenarioIdentifier,
      boolean userDefined, int retries, Duration errorDuration, OrchestraLink ownerElement) {
    // The token, local variables, retry count and error duration are held by WorkItemTask and are
    // used below as tokenRef and localVars.
    super(EventSource.PARTNER_SYSTEM, activity, tokenReference, localVars, recipient, userDefined, retries,
        errorDuration);
    this.isPartnerPublish = isPartnerPublish;
    this.scenarioIdentifier = scenarioIdentifier;
    this.throwErrorOnFailure = throwErrorOnFailure;
    this.ownerElement = ownerElement;
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.event.Event#getContext()
   */
  @Override
  public ScenarioContext getContext() {
    return EventHelper.createScenarioContext(this.getClass().getSimpleName(), tokenRef.getProcessModell()
        .getProcessScenarioID(),
        EventHelper.createElementContext(tokenRef.getProcessModell(),
        activity),
        null);
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.common.Describable#getDescription()
   */
  public String getDescription() {
    StringBuilder text = new StringBuilder();
    text.append("PartnerSendWorkItem: \n");
    text.append("  isPartnerPublish    : ").append(isPartnerPublish).append("\n");
    text.append("  scenarioIdentifier  : ").append(scenarioIdentifier).append("\n");
    text.append("  throwErrorOnFailure : ").append(throwErrorOnFailure);
    return text.toString();
  }

  /**
   * Computes message list size.
   * 
   * @param receivers
   *          the list of receivers.
   * @return the total number of subscriptions of all receivers.
   */
  private int computeSize(List<BOReceiver> receivers) {
    // Counts subscriptions rather than receivers: receivers with 2 and 3 subscriptions give 5, and
    // a receiver with an empty list adds 0.
    int size = 0;
    for (BOReceiver receiver : receivers) {
      size += receiver.getAbonments().size();
    }
    return size;
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.impl.processengine.queue.WorkItemTask#process()
   */
  @Override
  public void process() throws EpiBaseException {
    // The base processing runs before any variable is checked.
    super.process();
    PartnerService partnerService = (PartnerService) ServiceRegistry.getServiceInstance(
        "PartnerService",
        PartnerService.class);
    String partnerName = null;
    String businessObject = null;
    List<BOReceiver> receivers = new ArrayList<BOReceiver>();
    int size = 0;
    QName messageListIdent = null;
    String taIdentifier = null;
    // finding message
    if (localVars.getVariable("MSG") == null) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.required_parameter_[msg]_is_not_set"),
          false);
    }
    taIdentifier = ((Message) localVars.getVariable("MSG")).getMessageID();

    // finding partner
    if (isPartnerPublish == false) {
      partnerName = (String) localVars.getVariable("PARTNER");
      if (partnerName == null || partnerName.length() == 0) {
        throw new TechnicalException(LocalizedStringRepository
            .get("exception.required_parameter_[partner]_is_not_set"),
            false);
      }
    }

    // The placeholder keeps the logged provider name valid when publishing, where partnerName is
    // null.
    String localName = partnerName == null ? "not used" : partnerName;
    EsbHelper.logServiceCall(logger, "PartnerSendWorkItem", "", PartnerConstants.PARTNER_INTERFACE_DECL,
        "dispatch",
        new QName("urn:emds:partner:provider", localName).toString(), localVars);

    businessObject = (String) localVars.getVariable("BUSINESSOBJECT");
    // The business object selects the subscriptions, so null or empty fails before PartnerService
    // is queried.
    if (businessObject == null || businessObject.length() == 0) {
      throw new TechnicalException(LocalizedStringRepository.get(
          "exception.required_parameter_[businessobject]_is_not_set_or_empty"),
          false);
    }
    // searching abonements
    receivers = partnerService.findAllAbonments(partnerName, businessObject);
    // With no receivers, a warning is published and a SUCCESS signal carrying the unchanged local
    // variables is queued, so the process goes on without any partner send.
    if (receivers.size() == 0) {
      ProcessEventHelper.publishProcessTokenEvent(EventType.WARNING, eventSource,
          EventActionsPartner.SEND_TO_ABONEMENT, tokenRef,
          activity,
          "No partners found for BO --> [" + businessObject + "]", null);
      // if no partner found, work item is delivered, process execution wil continue
      WorkQueueClient wQueue =
          ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class))
              .lookupQueue(null);
      // The signal is queued with its variables locked, as for every signal queued in these work
      // items.
      wQueue.addWorkItem(new ExecuteSignal(tokenRef, localVars, ProcessSignal.SUCCESS, activity)
          .lockVariables());
      return; // nothing to do in this case.
    }
    // creating message list
    size = computeSize(receivers);
    // Receivers may exist while the sum is 0 if all their subscription lists are empty. In that
    // case no message list is created, messageListIdent stays null, and the loops below queue
    // nothing.
    if (size > 0) {
      MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance(
          "MessageStore",
          MessageStore.class);
      IdentityService sequenceService =
      (IdentityService) ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
      MessageListFactory factory = messageStore.getMessageListFactory();
      // The list name uses the scenario identifier as its namespace and a locally generated
      // identifier as its local part.
      messageListIdent = new QName(scenarioIdentifier, sequenceService.getStrategy(
          "LOCALIDENT").getStringIdentifier("PARTNER", "PARTNER"));
      // The list is created before any operation is queued, so every handler can refer to it by
      // name.
      factory.createMessageList(true, messageListIdent);
    }
    // One operation is queued per subscription, not per receiver.
    for (BOReceiver receiver : receivers) {
      for (String abonment : receiver.getAbonments()) {
        // we just need to clone local vars
        LocalVars targetValues = new LocalVars(localVars.getProperties());
        // Each copy records its own subscription, so parallel operations never share one variable
        // container.
        targetValues.setVariable("ABONEMENT", abonment);
        targetValues.setVariable("TAIDENTIFIER", taIdentifier);
        // The queue is looked up again for each subscription.
        WorkQueueClient wQueue =
            ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class))
                .lookupQueue(null);
        // The operation targets the receiver's orchestra node and that partner's provider name.
        // Its handler gets the total size, so completions can be matched against the whole
        // fan-out.
        wQueue.addWorkItem(new PartnerSendOperation(tokenRef, receiver.getOrchestraNode(),
            PartnerConstants.PARTNER_INTERFACE_DECL, "dispatch", new QName(
                "urn:emds:partner:provider", receiver.getPartnerName()),
            targetValues, new PartnerSendEOPHandler(eventSource, activity,
                getQualityOfService(), size, messageListIdent, tokenRef,
                receiver.getPartnerName(), abonment, businessObject, throwErrorOnFailure),
            activity, ownerElement));
        // One INFO event is published per queued subscription, naming the partner and the
        // subscription.
        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, eventSource,
            EventActionsPartner.SEND_TO_ABONEMENT, tokenRef,
            activity,
            "[" + receiver.getPartnerName() + "], Subscription [" + abonment + "]", null);
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.queuing.AbstractWorkItem#supportGlobalTransaction()
   */
  public boolean supportGlobalTransaction() {
    // The fan-out does not run in a global transaction, unlike the PartnerSendOperation items it
    // queues.
    return false;
  }

}
