/*
 * Checks, as one step of a process, whether a business transaction named by the token's
 * TA_IDENTIFIER variable already exists for the owner, then posts the outcome back to the process
 * engine. The constructor captures the owner and the policy for existing transactions. process()
 * reads the identifier, asks the BusinessTransaction service for its state and queues an
 * ExecuteSignal that carries the variables. An existing transaction either becomes an error signal
 * or is reported through TA_STATE, depending on throwExceptionOnExist.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.LocalVars;
import emds.util.Duration;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class TransactionHandlerWorkItem extends WorkItemTask implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Owning element whose transaction is checked; it also supplies the scenario ID and element
	 * context for getContext.
	 */
	private Reference<?> owner;
	/**
	 * When true, a transaction already in the AVAILABLE state produces an error signal instead of
	 * a normal continuation.
	 */
	private boolean throwExceptionOnExist;

	public TransactionHandlerWorkItem(Reference<?> owner,boolean throwExceptionOnExist, int activity, ProcessToken processToken, VariableContainer localVars, QName recipient, boolean userDefined,int retries, Duration errorDuration) {
		super(EventSource.PROCESS_ENGINE,activity,processToken.getTokenReference(), localVars, recipient,userDefined, retries, errorDuration);
		this.owner = owner;
		this.throwExceptionOnExist=throwExceptionOnExist;

	}

	/**
	 * Builds the event context from the owner's scenario, the owner element, and the activity
	 * inside the token's process model.
	 */
	@Override
	public ScenarioContext getContext() {
		return EventHelper.createScenarioContext(this.getClass().getSimpleName(), owner.getProcessScenarioID(), EventHelper.createElementContext(owner),EventHelper.createElementContext(this.tokenRef.getProcessModell(), activity));
	}
	
	public String getDescription() {
		return "TransactionHandlerWorkItem";
	}

	@Override
	public void process() throws EpiBaseException {
		
		super.process();

		
		BusinessTransaction businessTransaction = ServiceRegistry.getServiceInstance("BusinessTransaction", BusinessTransaction.class);

		TransactionState state = null;
		String transactionIdentifier = null;
		ExecuteSignal processSignal = null;
		
		final LocalVars result = new LocalVars();
		result.append(localVars);

		// The identifier must be a non-empty String; a missing or empty value throws a
		// TechnicalException before the service is consulted, so no signal is queued.
		transactionIdentifier = (String)result.getVariable("TA_IDENTIFIER");
		if (transactionIdentifier==null || transactionIdentifier.length()==0) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.parameter_[ta_identifier]_is_not_set"),false);
		}
		
		state = businessTransaction.checkBusinessTransaction(owner,transactionIdentifier);

		// Example: state AVAILABLE with throwExceptionOnExist true yields an ERROR signal carrying
		// a TRANSACTION_ERROR default error; with the flag false, the same state continues
		// normally and TA_STATE records availability.
		if (state==TransactionState.AVAILABLE && throwExceptionOnExist) {
			result.setDefaultError(new ErrorObject("TRANSACTION_ERROR", "The given transaction ["+transactionIdentifier+"] already exists", getContext(),null) );
			processSignal = new ExecuteSignal(tokenRef,result, ProcessSignal.ERROR,activity);
		}
		else {
			// Any state other than AVAILABLE is reported as CREATED.
			result.setVariable("TA_STATE", (state==TransactionState.AVAILABLE) ? "AVAILABE" : "CREATED" );
			processSignal = new ExecuteSignal(tokenRef,result,activity);
		}
		
		WorkQueueClient wQueue = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class).lookupQueue(null);
		// Variables are locked before the signal is handed to the queue that is looked up with a
		// null queue name.
		processSignal.lockVariables();
		wQueue.addWorkItem(processSignal);

	
	}

	public boolean supportGlobalTransaction() {
		return true;
	}

	@Override
	public VariableContainer getVariablesLock() {
		return null;
	}

}
