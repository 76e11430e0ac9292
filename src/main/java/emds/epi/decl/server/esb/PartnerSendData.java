/*
 * Holds one request to call a partner's service operation. It carries the calling token and
 * activity, the target node, the service declaration, operation and provider, the request
 * variables, and the handler told of the result or failure. All fields are final and set once in
 * the constructor; only the provider, the request variables and the handler have getters. The
 * class is Serializable, so an instance can be serialized only if every field value it holds is
 * serializable too.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A request to call a service operation of a partner (EnterpriseServiceRegistry.sendToPartner);
 * the result or failure goes to the completion handler.
 */
public class PartnerSendData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final TokenReference tokenReference;
	private final String targetNode;
	private final QName serviceDeclaration;
	private final String serviceOperation;
	private final QName serviceProvider;
	private final VariableContainer requestVariables;
	private final EndOfOperationHandler completionHandler;
	private final int activity;
	private final OrchestraLink ownerElement;
	private final int priority;

	/**
	 * Stores every argument as given, with no null checks or copies, so the request variables
	 * container stays shared with the caller and later changes to it show through
	 * getRequestVariables.
	 */
	public PartnerSendData(TokenReference tokenReference, String targetNode, QName serviceDeclaration,
			String serviceOperation, QName serviceProvider, VariableContainer requestVariables,
			EndOfOperationHandler completionHandler, int activity, OrchestraLink ownerElement, int priority) {
		this.tokenReference = tokenReference;
		this.targetNode = targetNode;
		this.serviceDeclaration = serviceDeclaration;
		this.serviceOperation = serviceOperation;
		this.serviceProvider = serviceProvider;
		this.requestVariables = requestVariables;
		this.completionHandler = completionHandler;
		this.activity = activity;
		this.ownerElement = ownerElement;
		this.priority = priority;
	}

	public QName getServiceProvider() {
		return serviceProvider;
	}

	public VariableContainer getRequestVariables() {
		return requestVariables;
	}

	public EndOfOperationHandler getCompletionHandler() {
		return completionHandler;
	}
}
