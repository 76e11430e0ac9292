/*
 * A handler that runs when a process ends and sends the reply back through a channel to the
 * process initiator. The root token keeps an internal variable named by the channel's qualified
 * name. When that variable holds a TargetNodeResponse, it records the cluster node that expects
 * the reply and the response object. The reply is queued as a ResponseExternalEvent only when this
 * node is that target node, so a reply is never sent from a different node.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessActionHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.execute.TargetNodeResponse;
import emds.epi.impl.processengine.queue.ResponseExternalEvent;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Implementiert einen ProcessActionHandler der bei Beenden des Prozesses die Antwort
 * über den Channel an den Initiator des Prozesses sendet.
 *
 */
public class SingalChannelAtEnd implements ProcessActionHandler  {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger
	.getLogger( "emds.runtime" );
	
	/**
	 * Its qualified name doubles as the key of the root token's internal variable.
	 */
	Reference<Channel> channelName;
	
	public SingalChannelAtEnd(Reference<Channel> channelName ) {
		this.channelName = channelName;
	}
	
	
	/**
	 * Prüft ob im Prozess die Received Message vorliegt und ob das Ergebnis auf dem
	 * aktuellen Clusterknoten gemeldet werden kann.
	 * @param token Token, dessen interne Variablen geprüft werden
	 * @return true, wenn die Antwort von diesem Knoten gesendet werden kann
	 */
	public boolean canSendResultToInitiator(ProcessToken token) {
		// The lookup key is the channel's qualified name, the same key used in
		// onProcessActionOccured.
		Serializable infoObjectFromChannel = token.getInternalVariable(channelName.getQualifiedName().toString());
		// A missing value or a value of another type returns false without logging, since there is
		// no initiator waiting.
		if (infoObjectFromChannel != null && (infoObjectFromChannel instanceof TargetNodeResponse)) {
			TargetNodeResponse responseContainer = (TargetNodeResponse)infoObjectFromChannel;
			// The stored target node is compared with this node's ID; a mismatch is logged as a
			// warning and no reply is sent.
			if (!BaseNodeData.getNodeId().equals(responseContainer.getTargetNode())) {
				logger.warning("onEnterActivity: No response sent. Process was initiated on a cluster node that become inactive." +
				 " Channel " +  channelName.getQualifiedName().toString());
				 return false;
			}
			return true;
		}
		return false;
	}
	
	public void onProcessActionOccured(ProcessInstance processInstance, ProcessAction action,
			VariableContainer messageResponse, ProcessSignal processSignal, boolean isDeploymentOP)
		throws EpiBaseException {
		
		// Deployment operations never send a reply.
		if (isDeploymentOP) return;
		
		ProcessToken rootToken = processInstance.getRootToken();
		if (canSendResultToInitiator(rootToken)) {
			// The variable is read a second time here; canSendResultToInitiator has already
			// checked its type, so the cast is covered.
			Serializable infoObjectFromChannel = rootToken.getInternalVariable(channelName.getQualifiedName().toString());
			TargetNodeResponse responseContainer = (TargetNodeResponse)infoObjectFromChannel;
			// The queue is looked up by a null name with no QoS argument.
			WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(
					null);
				// The event carries the stored response object and the target node, so the reply
				// can be addressed to that node.
				wQueue.addWorkItem(
						new ResponseExternalEvent(
								false, 
								channelName, 
								-1, 
								messageResponse,
								processSignal, 
								responseContainer.getResponseObject(),
								processInstance.getRootToken().getTokenReference(),
								responseContainer.getTargetNode()
								));
		
		}	
	}


	public boolean isRelevantOnUnOrReDeployment() {
		return false;
	}


}
