/*
 * A single execution token of a process instance, holding its position as a flow-object ID, its
 * variables inherited from LocalVars, a separate set of internal variables and a tree of child
 * tokens under a parent. The constructor registers the token with its owning instance and adds it
 * to the parent's child list; terminate reverses both and ends the process when the root token
 * ends. signal moves the token along an outgoing edge of its current ProcessObject and falls back
 * to the ERROR edge. On failure it either signals ERROR again or aborts the process. Assignment
 * failures raised during a transition are held in assignmentException and thrown after the
 * transition returns. writeObject and readObject must handle the fields in the same order.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.QualityOfServiceAdapter;
import emds.epi.decl.server.processengine.AssignmentListener;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProcessTokenImpl extends LocalVars implements ProcessToken, Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * The token identifier is one of these prefixes, chosen by the owner's QoS, followed by
	 * tokenID, for example "PERSISTENT:7".
	 */
	static final String PREFIX_PERSISTENT = "PERSISTENT:";
	static final String PREFIX_VOLATILE = "VOLATILE:";
	private boolean isEnded = false;
	private ProcessInstanceImpl owner;
	private ProcessTokenImpl parentToken;
	/**
	 * Serves as the revision compared by isStateConsistent; it is set at construction and again on
	 * every signal.
	 */
	private long nanoTime = -1;
	private String tokenIdentifier;
	private VariableContainer internalVariables=new LocalVars();
	private int state;
	private int tokenID;
	private List<ProcessTokenImpl> childs=new ArrayList<ProcessTokenImpl>();
	private boolean isWarned=false;
	private int signalCount = 0;

	/**
	 * Transient, so after deserialization it is rebuilt from the state ID the first time
	 * getCurrentState is called.
	 */
	private transient volatile ProcessObject currentState;

	/**
	 * Holds the variables passed to the signal in progress so getVariables can return them during
	 * the transition; it is reset to null at the end of a successful signal.
	 */
	private transient VariableContainer transientVariables = null;

	@Override
	public void writeObject(ObjectOutputStream out) throws IOException {
		// Every field is written in a fixed order that readObject reads back one to one, with the
		// LocalVars part last; adding a field means changing both methods the same way.
		out.writeBoolean(this.isEnded);
		out.writeObject(owner);
		out.writeObject(parentToken);
		out.writeLong(nanoTime);
		out.writeUTF(tokenIdentifier);
		out.writeObject(internalVariables);
		out.writeInt(state);
		out.writeInt(tokenID);
		out.writeObject(childs);
		out.writeBoolean(isWarned);
		super.writeObject(out);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		this.isEnded=in.readBoolean();
		this.owner=(ProcessInstanceImpl)in.readObject();
		this.parentToken=(ProcessTokenImpl)in.readObject();
		this.nanoTime=in.readLong();
		this.tokenIdentifier=in.readUTF();
		this.internalVariables=(VariableContainer)in.readObject();
		state=in.readInt();
		this.tokenID=in.readInt();
		childs=(List<ProcessTokenImpl>) in.readObject();
		this.isWarned=in.readBoolean();
		super.readObject(in);
	}

	public ProcessTokenImpl(ProcessInstanceImpl owner,ProcessTokenImpl parentToken,int state)
	{
		this.owner=owner;
		this.parentToken=parentToken;
		// The numeric ID comes from the owner and also forms the numeric part of tokenIdentifier.
		this.tokenID = owner.getTokenIdentifier();
		this.state=state;
		if (parentToken!=null)
		{
			// The child starts from the parent's variables through append and joins the parent's
			// child list, which is where terminate and openWarnings find it.
			append(parentToken);
			parentToken.childs.add(this);
		}
		
		if (owner.getQualityOfService()==QualityOfService.PERSISTENT)
			tokenIdentifier=PREFIX_PERSISTENT+tokenID;
		else
			tokenIdentifier=PREFIX_VOLATILE+tokenID;
		// Registration happens only after tokenIdentifier is set, so the owner always sees a
		// complete identifier.
		owner.registerProcessToken(this);
		nanoTime=System.nanoTime();
	}
	
	/*
	 * Copyconstruktor, nicht public
	 * Verbindungen zu parents werden nicht angelegt
	 * Alle child-Token werden ebenfalls kopiert.
	 */
	private ProcessTokenImpl()
	{
		
	}
	
	public ProcessTokenImpl makeDeepCopy(ProcessInstanceImpl ownerProcess, ProcessTokenImpl parentToken)
	{
		// The private constructor leaves the copy with an empty child list and a fresh
		// internal-variable container, which the lines below fill.
		ProcessTokenImpl deepCopy = new ProcessTokenImpl();
		deepCopy.isEnded=this.isEnded;
		deepCopy.nanoTime=this.nanoTime;
		deepCopy.tokenIdentifier = tokenIdentifier;
		deepCopy.state  =state;
		deepCopy.tokenID=tokenID;
		deepCopy.isWarned = isWarned;
		deepCopy.owner=ownerProcess;
		deepCopy.parentToken=parentToken; 
		deepCopy.localVars.putAll(localVars);
		deepCopy.changeSet.addAll(changeSet);
		deepCopy.internalVariables.getProperties().putAll(internalVariables.getProperties());
		
		for (ProcessTokenImpl sourceChildToken : childs)
		{
			// Copies the whole subtree recursively, giving each child the new copy as its parent
			// and the same owner; children are registered before their parent because registration
			// follows the loop.
			deepCopy.childs.add(sourceChildToken.makeDeepCopy(ownerProcess,deepCopy));
		}
		ownerProcess.registerProcessToken(deepCopy);
		
		return deepCopy;
	}

	public void onTerminateChild(ProcessTokenImpl processTokenImpl) throws TechnicalException {
		// Throws if the child is not listed, for example when the same child terminates twice.
		if (childs.contains(processTokenImpl))
			childs.remove(processTokenImpl);
		else
			throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_state._token_not_in_childlist"), false);
	}

	@Override
	public void terminate() throws EpiBaseException {
		// The token first leaves its parent's child list and then unregisters from the owner; only
		// the root token, which has no parent, ends the whole process.
		if (parentToken!=null)
			parentToken.onTerminateChild(this);
		
		
		owner.unRegisterProcessToken(this);
		isEnded=true;
		if (parentToken==null)
			owner.endProcess();

	}

	@Override
	public int getActiveChilds() {
		return childs.size();
	}
	
	public int getTokenID() {
		return tokenID;
	}

	@Override
	public boolean isEnded() {
		return isEnded;
	}
	
	@Override
	public boolean isVolatile() {
		return owner.getQualityOfService()==QualityOfService.VOLATILE;
	}

	@Override
	public boolean isStateConsistent(TokenReference reference) {
		// A reference is current only if its revision equals this token's value, so any signal
		// after the reference was issued makes it stale.
		return reference.getRevisionIdentifier()==nanoTime;
	}
	
	@Override
	public ProcessInstance getProcessInstance() {
		return owner;
	}
	
	public ScenarioContext getContext()
	{
		return EventHelper.createScenarioContext(getClass().getSimpleName(),
				owner.getProcessModell().getProcessScenarioID(),
				EventHelper.createElementContext(this.owner.getProcessModell()),
				EventHelper.createElementContext(this.owner.getProcessModell(),this.currentState.getFlowObject().getID()));
	}

	@Override
	public ProcessToken getParentToken() throws EpiBaseException {
		return parentToken;
	}

	private boolean isTransitionPossible(ProcessSignal signal) {
		ProcessObject current = getCurrentState();
		// Returns false when the current state cannot be resolved, which the signalling code
		// treats the same as a missing edge.
		if (current==null)
			return false;
		return (current.hasTransition(signal.getOutgoingEdge()));
	}

	/**
	 * Records the first variable-assignment failure of the current signal; it is cleared at the
	 * start of each signal.
	 */
	TechnicalException assignmentException;

	public void signalWithoutExceptionHandling(ProcessSignal processSignal, VariableContainer transientVariables) throws EpiBaseException
	{
		this.assignmentException = null;

		this.transientVariables = transientVariables;

		// If the requested edge is missing, the ERROR edge is tried instead. If that is missing
		// too, the process is aborted with the caller's default error or a generated one, an ERROR
		// event is published and nothing is saved.
		if (!isTransitionPossible(processSignal)) {
			if (!isTransitionPossible(ProcessSignal.ERROR)) {
				ErrorObject errorObject = (ErrorObject)transientVariables.getDefaultError();
				if (errorObject==null)
					errorObject = new ErrorObject("ERROR" + EventSource.PROCESS_ENGINE.toString(), "No outgoing transition found", null, null);
				
				owner.abortProcessImplicit(errorObject);
				
				LocalVars context = new LocalVars();
				context.setDefaultError(errorObject);
				ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_FINISH_TOKEN,this,getCurrentState()!=null?getCurrentState().getFlowObject().getID():-1,context,errorObject.toString());
				return;
			}
			processSignal = ProcessSignal.ERROR;
		}
		// The revision changes before leave runs, so references taken before this signal stop
		// matching.
		nanoTime = System.currentTimeMillis();
		getCurrentState().leave(this,
				processSignal.getOutgoingEdge());

		// Assignment failures recorded by setVariable during leave are thrown here, before
		// owner.save, so a transition with a failed assignment is not saved.
		if (assignmentException != null) {
			throw assignmentException;
		}

		owner.save(false);
		
		this.transientVariables = null;
		
	}

	@Override
	public void signal(ProcessSignal processSignal, VariableContainer transientVariables) throws EpiBaseException {
		try
		{
			this.signalWithoutExceptionHandling(processSignal, transientVariables);
		}
		catch (EpiBaseException ebe)
		{
			// Repeatable TechnicalExceptions are thrown back to the caller for a retry. Assignment
			// failures are built with the repeat flag set to true, so they take this path and are
			// not sent to the ERROR edge.
			boolean repeatable=false;
			if (ebe instanceof TechnicalException)
				repeatable=((TechnicalException)ebe).canRepeatAction();
			if (!repeatable && isTransitionPossible(ProcessSignal.ERROR))
			{
				String description="Failed to change tokenstate";
				ErrorObject errorObject=new ErrorObject("ERR_"+EventSource.PROCESS_ENGINE.toString(),
						 										   description+"["+ebe.getLocalizedMessage()+"]",
						 										   getContext(), 
						 										   EventHelper.createFromThrowable(description,ebe));
				LocalVars vars=new LocalVars();
				vars.setDefaultError(errorObject);
				
				try
				{
					// Second attempt through the ERROR edge; if that also fails, the process is
					// aborted and an ERROR event is published instead of throwing.
					this.signalWithoutExceptionHandling(ProcessSignal.ERROR, vars);
				}
				catch (EpiBaseException e)
				{					
					owner.abortProcessImplicit(errorObject);
					
					LocalVars context = new LocalVars();
					context.setDefaultError(errorObject);
					ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_FINISH_TOKEN,this,getCurrentState()!=null?getCurrentState().getFlowObject().getID():-1,context,errorObject.toString());
					return;					
				}		
			}
			else
				throw ebe;		
		}
		catch (Exception e)
		{
			// Any other exception is wrapped as a non-repeatable TechnicalException.
			throw new TechnicalException(e,false);
		}
	}
	
	
	

	@Override
	public VariableContainer getVariables() {
		return transientVariables;
	}

	@Override
	public TokenReference getTokenReference() {
		// The reference carries the current nanoTime revision along with the current time.
		return new TokenReferenceImpl(this,nanoTime,System.currentTimeMillis());
	}

	@Override
	public String getTokenIdentifier() {
		return tokenIdentifier;
	}
	
	public int getCurrentStateId()
	{
		return state;
	}

	@Override
	public ProcessObject getCurrentState() {
		// Resolved lazily from the stored state ID through the engine's deployed flow objects and
		// then cached in the transient field.
		if (currentState==null)
		{
			ProcessEngine processEngine=(ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);  
			currentState = processEngine.getDeployedFlowObject(owner.getProcessModell(), state);
		}
		return currentState;
	}

	@Override
	public Reference<ProcessModell> getProcessModellReference() {
		return owner.getProcessModell();
	}

	@Override
	public void setInternalVariable(String variableName, Serializable value) {
		internalVariables.setVariable(variableName, value);
	}

	@Override
	public Serializable getInternalVariable(String variableName) {
		return (Serializable) internalVariables.getVariable(variableName);
	}

	public boolean hasInternalVariable(String variableName) {
		return internalVariables.getProperties().containsKey(variableName);
	}

	/**
	 * After an assignment has failed in the current signal, further assignments are ignored until
	 * the next signal clears the error. A business-key variable also updates the owner's business
	 * key, with "N/A" for null.
	 */
	public void setVariable(String name, Object value,boolean bIsLocalScope)
	{
		// error in conversion
		if (assignmentException != null)
			return;

		try {
			// convert explicit business key if defined
			if (owner.isBusinessKey(name))
				owner.setBusinessKey(name, (value != null ? value.toString()
						: "N/A"));

			setVariableInternal(name, value,bIsLocalScope);

		} catch (Exception e) {
			String ownerInfo = this.owner.getProcessModell().getQualifiedName()
					.toString();
			assignmentException = new TechnicalException(
					LocalizedStringRepository.get(
							"exception.error_in_assignment_of_process_variable_{0}",
							ownerInfo), e, true);

		}
	}

	@SuppressWarnings("unchecked")
	public void setVariableInternal(String name, Object value,boolean bIsLocalScope) throws EpiBaseException {
		// A QoS adapter is turned into its persistent form unless the token is volatile and the
		// owner does not force persistence.
		if ((!isVolatile()||owner.isForcePersistence())&&value instanceof QualityOfServiceAdapter<?>) {
			QualityOfServiceAdapter<Object> qosAdapter = (QualityOfServiceAdapter<Object>)value;
			value=qosAdapter.makePersistent();
		}
		super.setVariable(name, value);
		// A non-local assignment on a child token is passed up to the root token, which stores it
		// because it has no parent; local assignments stay on this token.
		if (!bIsLocalScope && getParentToken()!=null)			
			((ProcessTokenImpl)owner.getRootToken()).setVariableInternal(name, value, false);
		else
			super.setVariable(name, value);
		// Values that listen for assignment are told after they have been stored.
		if (value instanceof AssignmentListener)
			((AssignmentListener)value).onDataAssigned(value, this);
	}

	@Override
	public void setVariable(String name, Object value) {
		setVariable(name, value,false);
	}

	@Override
	public void setCurrentState(ProcessObject processObject) {
		this.currentState = processObject;
		// Keeps the numeric state in step with the flow object, so serialization and lazy
		// resolution both restore the same position.
		this.state = processObject.getFlowObject().getID();
	}

	public int getState() { return this.state; }

	@Override
	public void setWarned(boolean isWarned)
	{
		this.isWarned=isWarned;
		// The engine is told about every change in warning state for the owning instance.
		ProcessEngineImpl processEngine=(ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);  
		processEngine.onWarningStateChanged(owner,isWarned);		
	}
	
	public boolean isWarned()
	{
		return isWarned;
	}
	
	/**
	 * Counts warned tokens across the whole subtree; a warned root with one warned child out of
	 * two gives 2.
	 */
	public int openWarnings()
	{
		int counter=0;
		if (isWarned)
			counter++;
		for (ProcessTokenImpl token:childs)
			counter+=token.openWarnings();
		return counter;		
	}

	public int getAndIncrementSignalCounter()
	{
		// Post-increment, so the first call returns 0 and the next returns 1.
		return signalCount++;
	}
}
