/*
 * Handles a response activity that replies on a channel to whatever started the process. On entry
 * it reads a TargetNodeResponse stored as an internal variable under the channel's qualified name.
 * If one is found and it is addressed to this cluster node, the activity computes local variables
 * and queues a ResponseExternalEvent carrying them. Otherwise it queues an ExecuteSignal so the
 * token continues without a reply. Leaving the activity clears the stored variable. configure must
 * run first, because it sets the task, the variable mapping and the channel name that the entry,
 * leave and skip paths rely on.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.ResponseTask;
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

/**
 * Process engine object for a response activity.
 * Sends the response on a channel.
 */
public class ActivityResponseChannel extends BaseActivity implements RecoverableObject {

	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Set from the flow object in configure and returned by getActivity.
	 */
	ResponseTask responseTask;
	/**
	 * Internal-variable key under which the initiator's response container is stored; it is the
	 * participant's qualified name as a string, set in configure.
	 */
	String channelReferece;
	
	@Override
	public Activity getActivity() {
		return responseTask;
	}

	/**
	 * Looks up the initiator's container. A token with a parent reads the root token of its
	 * process instance, and a top-level token reads its own variable. The result is null when
	 * nothing is stored under the channel name.
	 */
	private Serializable inferInfoObject(ProcessToken token) throws EpiBaseException {
		Serializable infoObjectFromChannel = null;
		if(token.getParentToken() != null) {
			infoObjectFromChannel = token.getProcessInstance().getRootToken().getInternalVariable(channelReferece);
		} else {
			infoObjectFromChannel = token.getInternalVariable(channelReferece);
		}
		return infoObjectFromChannel;
	}

	
	/**
	 * Returns true only when the stored value is a TargetNodeResponse whose target node equals
	 * this node's id. A null value, or a value of any other type, returns false without a warning.
	 * A container targeting a different node logs a warning and returns false.
	 */
	public boolean canSendResultToInitiator(ProcessToken token) throws EpiBaseException {
		Serializable infoObjectFromChannel = inferInfoObject(token);
		
		if (infoObjectFromChannel != null && (infoObjectFromChannel instanceof TargetNodeResponse)) {
			TargetNodeResponse responseContainer = (TargetNodeResponse)infoObjectFromChannel;
			if(!BaseNodeData.getNodeId().equals(responseContainer.getTargetNode())) {
				logger.warning("onEnterActivity: No response sent. Process was initiated on a cluster node that become inactive. Channel "
					+ channelReferece);
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {
		if(canSendResultToInitiator(token)) {
			WorkQueueClient wQueue = null;
	
			logger.info("onEnterActivity: Sending response to input channel " 
					+ responseTask.getParticipant().getQualifiedName().toString());
			
			// Compute local vars
			VariableContainer responseData = computeLocalVars(token);
			// Entry is recorded with the computed response data before the reply event is queued.
			super.onEnterObject(token, responseData);
			
			// Read again rather than passed from canSendResultToInitiator. The check above has
			// just confirmed the stored value is a TargetNodeResponse, so the cast relies on that.
			TargetNodeResponse responseContainer = (TargetNodeResponse)inferInfoObject(token);
			
			wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
			// The event carries the response data, a SUCCESS signal, the initiator's response
			// object, the token reference and the target node. This routes the reply back to the
			// node that holds the request.
			wQueue.addWorkItem(new ResponseExternalEvent(true, responseTask.getParticipant(), responseTask.getID(), responseData, ProcessSignal.SUCCESS, 
					responseContainer.getResponseObject(), token.getTokenReference(), 
					responseContainer.getTargetNode()));
		} else {
			logger.info("onEnterActivity: No response sent. Continue process without notification. Channel " 
					+ responseTask.getParticipant().getQualifiedName().toString());
			// In the no-reply path, entry is recorded with null data and the token is driven on by
			// a variable-locked ExecuteSignal instead of a response event.
			WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
			super.onEnterObject(token, null);
			wQueue.addWorkItem(new ExecuteSignal(token.getTokenReference(), null, responseTask.getID()).lockVariables());
		}
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
		super.onLeaveObject(token, null, transition);
		// Clears the stored container under the channel name, so a later pass through this
		// activity cannot reply to the same request twice. For a child token this clears the
		// root token's variable, where the container is stored.
		if(token.getParentToken() != null) {
			token.getProcessInstance().getRootToken().setInternalVariable(channelReferece, null);
		} else {
			token.setInternalVariable(channelReferece, null);
		}
	}
		
	
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		// Assigned before initVariableMapping, because that method reads getActivity() and the
		// task's namespace context. A flow object that is not a ResponseTask fails here with a
		// ClassCastException.
		responseTask = (ResponseTask) configuration;
		
		initVariableMapping(configuration.getProcessModell(), null);
		
		// Computed once here, so every later read and clear of the container uses the same key.
		channelReferece = responseTask.getParticipant().getQualifiedName().toString();
	}
	

	@Override
	public void initVariableMapping(ProcessModell processModell, ProcessScenarioReader processScenario) throws EpiBaseException {
		
		// Input assignments read the process properties and target the activity properties
		// filtered with OUTPUT_FILTER. Output assignments have an empty source list and target the
		// process properties. configure passes a null scenario.
		List<Parameter> processProperties = processModell.getProperties();
		List<Parameter> acitivtyProperties = getActivity().getProperties(processScenario);
		
		inAssignment = new AssignmentExpressionEvaluator(processModell, getActivity().getInputAssignments(), processProperties, 
				TypeHelper.filterParameters(acitivtyProperties, TypeHelper.OUTPUT_FILTER, false), responseTask.getNamespaceContext());
		
		outAssignment = new AssignmentExpressionEvaluator(processModell, getActivity().getOutputAssignments(), new ArrayList<Parameter>(), 
				processProperties, responseTask.getNamespaceContext());
	}


	@Override
	public void unInstall() throws EpiBaseException {		
	}

	@Override
	public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {}


	@Override
	public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
		// Recovery ignores localVars and simply repeats entry. A reply is therefore sent again
		// only if the container is still stored and still targets this node.
		onEnterActivity(processToken);
	}

	@Override
	public void skipProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
		// Skipping bypasses the reply check. It queues an ExecuteSignal built from the token
		// itself and the supplied local variables, without the variable locking used on the entry
		// path.
		WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
		wQueue.addWorkItem(new ExecuteSignal(processToken, localVars, responseTask.getID())); 
	}

	
}
