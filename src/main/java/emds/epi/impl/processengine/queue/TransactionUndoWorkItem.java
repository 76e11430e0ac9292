/*
 * Undoes the business transaction named by the TA_IDENTIFIER process variable for the owner
 * reference, then resumes the process by queuing an ExecuteSignal for the same token and activity.
 * It follows the same sequence as the handler work item: validate the identifier, call the
 * BusinessTransaction service, then post the signal with locked variables.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.util.Duration;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class TransactionUndoWorkItem extends WorkItemTask implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Owning element whose transaction is undone; it also supplies the scenario ID for getContext.
	 */
	private Reference<?> owner;
	
	public TransactionUndoWorkItem(Reference<?> owner,  int activity, ProcessToken processToken, VariableContainer localVars, QName recipient, boolean userDefined,int retries, Duration errorDuration) {
		super(EventSource.PROCESS_ENGINE,activity,processToken.getTokenReference(), localVars, recipient,userDefined, retries, errorDuration);
		this.owner = owner;
	}

	@Override
	public ScenarioContext getContext() {
		return EventHelper.createScenarioContext(this.getClass().getSimpleName(), owner.getProcessScenarioID(), EventHelper.createElementContext(owner),EventHelper.createElementContext(this.tokenRef.getProcessModell(), activity));
	}
	
	public String getDescription() {
		return "TransactionUndoWorkItem:";
	}

	@Override
	public void process() throws EpiBaseException {
		
		super.process();

		
		BusinessTransaction businessTransaction = ServiceRegistry.getServiceInstance("BusinessTransaction", BusinessTransaction.class);

		String transactionIdentifier = null;
		
		// An absent or empty identifier stops the step with a TechnicalException, so no undo is
		// attempted and no signal is queued.
		transactionIdentifier = (String)localVars.getVariable("TA_IDENTIFIER");
		if (transactionIdentifier==null || transactionIdentifier.length()==0) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.parameter_[ta_identifier]_is_not_set"),false);
		}
		
		// If the undo call throws, the exception leaves process() and the continuation signal is
		// never queued.
		businessTransaction.undoBusinesTransaction(owner,transactionIdentifier);

		WorkQueueClient wQueue = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class).lookupQueue(null);
		// Unlike the handler, the original localVars go to the signal directly, with no TA_STATE
		// added.
		wQueue.addWorkItem(new ExecuteSignal(tokenRef,localVars,activity).lockVariables());
	}

	public boolean supportGlobalTransaction() {
		return true;
	}

	@Override
	public VariableContainer getVariablesLock() {
		return null;
	}

}
