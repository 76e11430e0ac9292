package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.QualityOfServiceAdapter;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable holder of a token's runtime state; the referenced container and token reference
 * must be serializable as well for this to serialize.
 */
public class ProcessData implements Serializable {
	/** The serial Id */
	private static final long serialVersionUID = 1L;
	/** A reference to the executing process's variable container */
	VariableContainer processData;
	/** A reference to the actual token instance */
	TokenReference tokenReference;
	/** A boolean indicating that the token is currently running  */
	boolean isRunning=false;
	/** The time when the token may be eligible for distribution */
	long scheduleTime;
	/** A boolean flag indicating if the token/process can be distributed */
	boolean canDistribute;
	/** The name of the node holding the authority */
	String ownerNode;

	/** The name of the group to which this process belongs */
	String processGroup;


	/**
	 * Constructor for this object
	 * @param processData the data
	 * @param tokenReference The references to the executing process token
	 * @param scheduleTime the schedule time
	 * @param isRunning A boolean indicating this process and its token is currently running
	 * @param canDistribute A boolean flag indicating if the token/process can be distributed
	 * @param ownerNode the name of the node holding the authority
	 */
	public ProcessData( VariableContainer processData,TokenReference tokenReference,long scheduleTime,boolean isRunning,boolean canDistribute,String ownerNode ){
		this.processData   = processData;
		this.tokenReference = tokenReference;
		this.scheduleTime   = scheduleTime;
		this.isRunning      = isRunning;
		this.canDistribute  = canDistribute;
		this.ownerNode      = ownerNode;
  	}
  
	/**
	 * Persist all transient QoS-Adapters to make them stable along cluster changes
	 * @throws EpiBaseException thrown on creation of persistent references
	 */
	public void makeVarsPersistent() throws EpiBaseException {
		Map<String,Object> props = processData.getProperties();
		LocalVars vars = new LocalVars();
		for (String varName:props.keySet()) {
			Object origValue = props.get(varName);
			Object qosValue = null;
			if (origValue instanceof QualityOfServiceAdapter) {
				QualityOfServiceAdapter<?> qosAdapter = (QualityOfServiceAdapter<?>)origValue;
				qosValue = qosAdapter.makePersistent();
				// An adapter that returns itself is already persistent and needs no update or
				// lock.
				if (qosValue==origValue) continue;
				// Replacing the value of an existing key while iterating the key set does not
				// change the set's structure.
				processData.setVariable(varName, qosValue);
				vars.setVariable(varName, qosValue);
			}
		}
		// The message store is only contacted when at least one variable was converted.
		if (vars.getProperties().size()>0) {
	    	MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			MessageLock messageLock = messageStore.getMessageLock();
			// Locks only the converted variables under the owning process identifier; a null token
			// or process reference throws here.
			messageLock.lockVariableContainer(tokenReference.getProcessReference().getProcessIdentifier(),2, vars, null);
		}
	}

	/**
	 * Getter for the process data
	 * @return the processData
	 */
	public VariableContainer getProcessData() {
		return processData;
	}


	/**
	 * Getter for the reference to the executing process token
	 * @return the tokenReference
	 */
	public TokenReference getTokenReference() {
		return tokenReference;
	}


	/**
	 * Getter for the schedule time
	 * @return the scheduleTime
	 */
	public long getScheduleTime() {
		return scheduleTime;
	}


	/**
	 * Getter for the running state of the process/token
	 * @return the isRunning
	 */
	public boolean isRunning() {
		return isRunning;
	}


	/*
	 * Setter for the running state of the process/token
	 * @param isRunning the running state to set
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}


	/**
	 * Getter for the distribution flag
	 * @return the canDistribute
	 */
	public boolean isCanDistribute() {
		return canDistribute;
	}


	/**
	 * Setter for the distribution flag
	 * @param canDistribute the canDistribute to set
	 */
	public void setCanDistribute(boolean canDistribute) {
		this.canDistribute = canDistribute;
	}


	/**
	 * The name of the node that is the current owner  
	 */
	public String getOwnerNode() {
		return ownerNode;
	}


	/**
	 * Remember the name of the node having the current authority about
	 * this process
	 * 
	 * @param ownerNode a reference to the node 
	 */
	public void setOwnerNode(String ownerNode) {
		this.ownerNode = ownerNode;
	}


	/**
	 * Getter for processGroup
	 * @return the processGroup
	 */
	public String getProcessGroup() {
		// No setter or constructor argument assigns processGroup in this class, so it stays null
		// unless set elsewhere.
		return processGroup;
	}

}
