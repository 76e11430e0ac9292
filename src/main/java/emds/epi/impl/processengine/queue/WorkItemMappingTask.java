/*
 * Runs a message mapping as a process step and resumes the process with its output. process()
 * borrows an exclusive mapping instance from the MappingService, feeds it the token's variables,
 * and stores the outcome either in the variable container itself or under MSG. It then returns the
 * mapping reference and queues an ExecuteSignal for the token. The recipient is the mapping's
 * qualified name.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.ValidationType;
import emds.util.Duration;
import emds.util.EventHelper;

import java.io.Serializable;

public class WorkItemMappingTask extends WorkItemTask implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Reference<MessageMapping> mappingIdentifier;
	/**
	 * Passed to the mapping unchanged together with targetValidation; both also appear in
	 * getDescription.
	 */
	private boolean optimizeForMassData;
	private ValidationType targetValidation;
	
	/**
	 * Uses the mapping's qualified name as the queue recipient.
	 */
	public WorkItemMappingTask(int activity, ProcessToken token, VariableContainer localVars, Reference<MessageMapping> mappingIdentifier, boolean userDefined, int retries, Duration errorDuration, boolean optimizeForMassData,ValidationType targetValidation) {
		super(EventSource.MAPPING_ENGINE,activity,token.getTokenReference(), localVars,mappingIdentifier.getQualifiedName(), userDefined,retries, errorDuration);
		this.mappingIdentifier = mappingIdentifier;
		this.optimizeForMassData=optimizeForMassData;
		this.targetValidation = targetValidation;
	}


	@Override
	public ScenarioContext getContext() {
		return EventHelper.createScenarioContext(this.getClass().getSimpleName(), mappingIdentifier.getProcessScenarioID(), EventHelper.createElementContext(mappingIdentifier),EventHelper.createElementContext(this.tokenRef.getProcessModell(), activity));
	}
	
	public String getDescription() {
		StringBuilder description = new StringBuilder(1024);
		description.append("WorkItemMappingTask: ").append(	"\n");
		description.append("  mappingIdentifier   : ").append(mappingIdentifier).append("\n");
		description.append("  targetValidation    : ").append(targetValidation).append("\n");
		description.append("  optimizeForMassData : ").append(optimizeForMassData);
			
		return description.toString();
	}

	/**
	 * Unlike the other work items here, mapping steps report no support for a global transaction.
	 */
	public boolean supportGlobalTransaction() {
		return false;
	}


	@Override
	public void process() throws EpiBaseException {
		
		super.process();

		
		MappingEngine mappingEngine = ServiceRegistry.getServiceInstance("MappingService", MappingEngine.class);
		// The exclusive reference is held until the finally block releases it, even if the mapping
		// throws.
		ExecutableMapping mapping = mappingEngine.getExclusiveMappingReference(mappingIdentifier,1000000L);
		
		final LocalVars result = new LocalVars();
		result.append(localVars);
		try {
			// Mappings that write into the container fill result directly; otherwise the return
			// value is stored as the MSG variable, so a mapping that returns a document leaves it
			// under MSG.
			if (mapping.useVariableContainerForReturn()) {
				mapping.processMapping(result,optimizeForMassData,targetValidation);
			}
			else {
				result.setVariable("MSG", mapping.processMapping(result,optimizeForMassData,targetValidation));
			}
		}
		finally {
			mappingEngine.releaseMappingReference(mapping);
		}
		
		WorkQueueClient wQueue = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class).lookupQueue(null);
		// Reached only when the mapping succeeded; a mapping failure propagates after the release,
		// and no signal is queued.
		wQueue.addWorkItem(new ExecuteSignal(tokenRef,result,activity).lockVariables());
	
	}

	@Override
	public VariableContainer getVariablesLock() {
		return null;
	}

}
