/*
 * Handles a response activity that replies to a service provider operation that started the
 * process. The work follows the same steps as the channel response. On entry the activity reads a
 * TargetNodeResponse from the token's internal variables. If the response targets this node, it
 * queues a ResponseExternalEvent with the computed response data. Otherwise it queues a
 * variable-locked ExecuteSignal. The variable key combines the provider's qualified name with the
 * operation ID and is built in configure. The container is read and cleared only on the token
 * itself, never on a root token.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.ServiceResponse;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoverableObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.epi.impl.processengine.queue.ResponseExternalEvent;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Process engine object for a response activity.
 * Sends the response to a service.
 */
public class ActivityResponseService extends BaseActivity implements RecoverableObject  {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Set in configure and returned by getActivity.
	 */
	ServiceResponse serviceResponse;
	/**
	 * Internal-variable key for the initiator's container. For example, provider {urn:x}Shop with
	 * operation ID 7 gives "{urn:x}Shop#Operation7".
	 */
	String serviceReference;
	
	@Override
	public Activity getActivity() {
		return serviceResponse;
	}

	/**
	 * Returns true only for a TargetNodeResponse whose target node matches this node's id. Any
	 * other value, including null, yields false; a mismatched target also logs a warning.
	 */
	public boolean canSendResultToInitiator(ProcessToken token) {
		Serializable infoObjectFromChannel = token.getInternalVariable(serviceReference);
		
		if (infoObjectFromChannel != null && (infoObjectFromChannel instanceof TargetNodeResponse)) {
			TargetNodeResponse responseContainer = (TargetNodeResponse)infoObjectFromChannel;
			if(!BaseNodeData.getNodeId().equals(responseContainer.getTargetNode())) {
				logger.warning("onEnterActivity: No response sent. Process was initiated on a cluster node that become inactive. Channel "
					+ serviceResponse.getParticipant().getQualifiedName().toString());
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {
		// Read once before the check, then reused for the cast in the reply branch.
		Serializable infoObjectFromChannel = token.getInternalVariable(serviceReference);
		
		// Looked up before branching because both branches queue a work item on it.
		WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
		if (canSendResultToInitiator(token)) {
			logger.info("onEnterActivity: Sending response to service " + serviceResponse.getParticipant().getQualifiedName().toString());
	
			VariableContainer responseData = computeLocalVars(token);
			super.onEnterObject(token, responseData);
			
			// The cast holds because canSendResultToInitiator returned true for the same variable.
			TargetNodeResponse responseContainer = (TargetNodeResponse)infoObjectFromChannel;
			wQueue.addWorkItem(new ResponseExternalEvent(true, serviceResponse.getParticipant(), serviceResponse.getID(), responseData, ProcessSignal.SUCCESS, 
					responseContainer.getResponseObject(), token.getTokenReference(), 
					responseContainer.getTargetNode()));
		} else {
			logger.info("onEnterActivity: No response sent. Continue process without notification. Channel " 
				+ serviceResponse.getParticipant().getQualifiedName().toString());
			
			super.onEnterObject(token, null);
			wQueue.addWorkItem(new ExecuteSignal(token.getTokenReference(), null, serviceResponse.getID()).lockVariables());
		}
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
		super.onLeaveObject(token, null, transition);
		// Clearing the key stops a later pass through this activity from replying to the same
		// request again.
		token.setInternalVariable(serviceReference, null);
	}
		
	
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		// Assigned before initVariableMapping, which reads the task's assignments and namespace
		// context.
		serviceResponse = (ServiceResponse) configuration;
		
		initVariableMapping(configuration.getProcessModell(), null);
		
		QName referenceName = null;
		if (serviceResponse.getParticipant().getTypeName().equals("ServiceProvider")) {	
			QName provider = serviceResponse.getParticipant().getQualifiedName();
			// The operation ID is appended to the provider's local part inside the provider's
			// namespace, so each operation of one provider gets its own key.
			referenceName = new QName(provider.getNamespaceURI(), provider.getLocalPart() + "#Operation" + serviceResponse.getOperation().getID());
		}

		serviceReference = referenceName.toString();
	}
	
	
	@Override
	public void initVariableMapping(ProcessModell processModell, 	ProcessScenarioReader processScenario) throws EpiBaseException {
		
		// Input assignments map process properties onto the activity properties filtered with
		// OUTPUT_FILTER. Output assignments map an empty source list onto the process properties.
		List<Parameter> processProperties = processModell.getProperties();
		List<Parameter> acitivtyProperties = getActivity().getProperties(processScenario);
		
		inAssignment = new AssignmentExpressionEvaluator(processModell, getActivity().getInputAssignments(), processProperties, 
				TypeHelper.filterParameters(acitivtyProperties, TypeHelper.OUTPUT_FILTER, false), serviceResponse.getNamespaceContext());
		
		outAssignment = new AssignmentExpressionEvaluator(processModell,	getActivity().getOutputAssignments(), new ArrayList<Parameter>(), 
				processProperties, serviceResponse.getNamespaceContext());
	}
	

	@Override
	public void unInstall() throws EpiBaseException {		
	}

	@Override
	public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {}


	@Override
	public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
		// Recovery repeats entry and ignores localVars.
		onEnterActivity(processToken);
	}


	@Override
	public void skipProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
		// Skipping queues an ExecuteSignal with the supplied local variables and does not check
		// whether a reply is possible.
		WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
		wQueue.addWorkItem(new ExecuteSignal(processToken, localVars, serviceResponse.getID())); 
	}
}
