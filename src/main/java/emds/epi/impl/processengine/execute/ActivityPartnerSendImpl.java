/*
 * Publishes to a partner service as queued work. configure caches the ActivityPartnerSend and its
 * process scenario ID. createWorkeItem combines them with the token reference, the multi-publish
 * and send-error-on-failure flags, the retry settings and an orchestra link into a
 * PartnerSendWorkItem addressed to the fixed EnterpriseServiceRegistry QName.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.ActivityPartnerSend;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.queue.PartnerSendWorkItem;

import javax.xml.namespace.QName;

/**
 * implementation of an activity that publishes a partner service
 * 
 * <br>
 * Sample Log entry: <br>
 * <code>
 * &nbsp;&nbsp;&nbsp;{procinst=&lt;procinstID:Hexwert&gt;,orchestra=&lt;OrchestraID&gt;,context=&lt;flowObjectID&gt;;ps=&lt;nodePath&gt;;org=&lt;Organization&gt;;pm=&lt;Prozessschema&gt;;pp=&lt;processPriority&gt;,
 * &nbsp;&nbsp;&nbsp;partner=&lt;PartnerName&gt;}
 * </code>
 * 
 * @emds.package epi.impl.processengine.execute
 * 
 */
public class ActivityPartnerSendImpl extends RecoverableActivity {
	/**
	 * Null until configure runs; createWorkeItem and getActivity dereference or return it.
	 */
	private ActivityPartnerSend partnerSend = null;
	/**
	 * Scenario ID of the owning process model, read once in configure and passed into every work
	 * item.
	 */
	private String scenarioIdentifier = null;

	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// The flags and retry values are read from the model each time a work item is built, so
		// each item reflects the configured activity.
		return new PartnerSendWorkItem(partnerSend.getID(), processToken.getTokenReference(),
				localVars, new QName("urn:emds:service", "EnterpriseServiceRegistry"),
				partnerSend.isMultiPublish(), partnerSend.isSendErrorOnFailure(), scenarioIdentifier,
				partnerSend.isUserDefined(), partnerSend.getRetryCount(), partnerSend.getRetryDelay(),
				OrchestraLinkFactory.createOrchestraLink(processToken));
	}

	@Override
	public Activity getActivity() {
		return partnerSend;
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		partnerSend = (ActivityPartnerSend) configuration;
		scenarioIdentifier = partnerSend.getProcessModell().getProcessScenarioID();
		initVariableMapping(configuration.getProcessModell());
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}

}
