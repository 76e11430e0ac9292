package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.MessageTrigger;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHelper;
import emds.epi.decl.server.processengine.StaticTriggerHandler;
import emds.epi.impl.processengine.StrategyUtil;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Static trigger handler for start events triggered by messages from a channel
 * or a service provider operation.
 *
 */
public class MessageStaticTriggerHandler implements StaticTriggerHandler {
	private MessageTrigger trigger;
	private QualityOfService qos;
	private Event event;
	private QName senderName;
	private BusinessEvent eventTemplate;

	/**
	 * Configures the static trigger handler with the definition of the event and
	 * the listening trigger
	 */
	@Override
	public void configure(Event event, Trigger trigger) throws EpiBaseException {
		this.trigger = (MessageTrigger) trigger;
		this.event = event;
		this.qos = StrategyUtil.getQualityOfServiceForStartEvent(event.getProcessModell());
		// Event must be sent from the corresponding service
		if (this.trigger.getParticipant().getTypeName().equals("Channel")) {
			this.senderName = this.trigger.getParticipant().getQualifiedName();
		} else if (this.trigger.getParticipant().getTypeName().equals("ServiceProvider")) {
			// Create sender name based on the service provider and operation id.
			QName provider = this.trigger.getParticipant().getQualifiedName();
			// For example, provider {ns}Svc with operation id 5 gives {ns}Svc#Operation5.
			this.senderName = new QName(provider.getNamespaceURI(), provider.getLocalPart() + "#Operation" + this.trigger.getOperation().getID());
		}

		this.eventTemplate = BusinessEventFactory.createBusinessEvent(this.trigger.getParticipant(), false);
	}

	/**
	 * Called to activate the static event trigger. All triggers will be active when
	 * the process is checked in and will get deactivated when the process is
	 * checked off
	 */
	@Override
	public void activate() throws EpiBaseException {
		if (this.trigger.getParticipant().getTypeName().equals("Channel")) {
			AdapterFramework adapterFramework = ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class);
			ChannelInstance channel = adapterFramework.getReference(this.trigger.getParticipant());
			// Only inbound channels receive the required quality of service. Other participants
			// need no activation.
			if (channel instanceof InboundChannel) {
				ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
				InboundChannel inbound = (InboundChannel) channel;
				ProcessModell processModell = this.event.getProcessModell();
				ChannelQOSLevel qos = new ChannelQOSLevel(null,
						this.qos, processModell.isMassData(), ProcessHelper.getQueueName(processModell),
						processEngine.getPriority(processModell.getPriority(), "ExternalEvent"),
						processModell.getProcessTyp() == 1);
				inbound.setRequiredQOS(qos);
			}
		}
	}

	/**
	 * Called to deactivate the static trigger. The static trigger may or may not get
	 * unregistered silently if necessary.
	 * 
	 * @throws EpiBaseException
	 */
	@Override
	public void deActivate() throws EpiBaseException {

	}

	public Trigger getTrigger() {
		return this.trigger;
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}

	@Override
	public QName getSenderName() {
		return this.senderName;
	}

	@Override
	public List<Parameter> getSourceParameters() {
		return TypeHelper.filterParameters(this.event.getTrigger().getProperties(null, null), TypeHelper.INPUT_FILTER, false);
	}

	@Override
	public BusinessEvent getBusinessEvent() {
		return this.eventTemplate;
	}

	@Override
	public boolean canStartDirect() {
		return false;
	}

}
