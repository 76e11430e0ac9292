/*
 * Base for work items that talk to external systems through a sender channel and are handled by
 * the communication engine. It registers itself as the persistence context in the current
 * RuntimeContext, so communication code can save and reload a serializable context object and
 * optionally push it to a persistence store. Queue enqueue and dequeue notifications are forwarded
 * to the KPI manager of the sender channel when one exists.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.IPersistenceContext;
import emds.epi.decl.server.communicationengine.IPersistenceStore;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueStateListener;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.context.RuntimeContext;
import emds.util.Duration;

import java.io.Serializable;

import javax.xml.namespace.QName;

public abstract class WorkItemExternalCommunication extends WorkItemTask implements IPersistenceContext, QueueStateListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Not transient, so it is serialized with the work item, unlike resultData and
	 * persistenceStore.
	 */
	private Serializable contextObject;

	protected  Reference<Channel> senderChannel;
	
	/**
	 * Transient: after deserialization these fields are null until set again through the setters.
	 */
	transient VariableContainer resultData = null;
	transient IPersistenceStore persistenceStore=null;
	
	public WorkItemExternalCommunication(Reference<Channel> senderChannel, int activity, TokenReference tokenReference, VariableContainer localVars, QName recipient, boolean userDefined,int retries, Duration errorDuration) {
		super(EventSource.COMMUNICATION_ENGINE,activity,tokenReference, localVars, recipient, userDefined, retries, errorDuration);
		this.recipient = recipient;
		this.senderChannel = senderChannel;
	}
	

	/**
	 * Pair with freePersistenceContext, which removes the entry under the same key.
	 */
	public void preparePersistenceContext() {
		RuntimeContext runtimeContext= RuntimeContext.obtainContext();
		runtimeContext.addContextObject("_PERSISTENCE_CONTEXT_", this);
	}

	public void freePersistenceContext() {
		RuntimeContext runtimeContext= RuntimeContext.obtainContext();
		runtimeContext.removeContextObject("_PERSISTENCE_CONTEXT_");
	}
	
	
	public void setResultData(VariableContainer resultData) {
		this.resultData = resultData;
	}
	
	public void setPersistenceStore(IPersistenceStore persistenceStore) {
		this.persistenceStore = persistenceStore;
	}
	

	/**
	 * Keeps the object on the item first; storeLocalState is called only when a persistence store
	 * has been set.
	 */
	public void persistContextObject(Serializable objectToStore) throws TechnicalException {
		contextObject = objectToStore;
		if (persistenceStore!=null) {
			persistenceStore.storeLocalState();
		}
	}

	public Serializable loadContextObject() throws TechnicalException {
		return contextObject;
	}

	/**
	 * True once a non-null object has been persisted; persisting null makes it false again.
	 */
	public boolean hasContextObject() throws TechnicalException {
		return contextObject!=null;
	}

	
	
	@Override
	public VariableContainer getVariablesLock() {
		return null;
	}

	@Override
	public void onItemEnqueued() {
		// Sender channels without a KPI manager are skipped silently, here and on dequeue.
		KpiChannelManager kpiChannelManager = KpiChannelFactory.lookupKpiManger(senderChannel);
		if (kpiChannelManager!=null) {
			kpiChannelManager.onItemEnqueued();
		}
	}
	
	@Override
	public void onItemDequeued() {
		KpiChannelManager kpiChannelManager = KpiChannelFactory.lookupKpiManger(senderChannel);
		if (kpiChannelManager!=null) {
			kpiChannelManager.onItemDequeued();
		}
		
	}
	
}
