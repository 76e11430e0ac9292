/*
 * Builds the BusinessEvent that describes an external model element. The element is loaded from
 * its process scenario through the PersistenceService. A Channel contributes its business group
 * and a ServiceInterface its public signal name, each combined with the reference and the
 * isThrowing flag.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;

/**
 * Factory for creating BusinessEvent instances.
 * 
 */
public class BusinessEventFactory {
	
	public static BusinessEvent createBusinessEvent(Reference<?> externalElement, boolean isThrowing) throws EpiBaseException {
		
		final PersistenceService persistence = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		
		ProcessScenario scenario = persistence.getProcessScenario(externalElement.getProcessScenarioID());
		
		ScenarioElement element = scenario.load(externalElement);
		
		if (element instanceof Channel) {
			
			Channel channel = (Channel) element;
			
			// The raw Reference cast adapts the wildcard-typed reference to the BusinessEvent
			// constructor.
			return new BusinessEvent((Reference)externalElement, channel.getBusinessGroup(), isThrowing);
		}
		
		if (element instanceof ServiceInterface) {
			
			ServiceInterface operation = (ServiceInterface) element;
			
			return new BusinessEvent((Reference)externalElement, operation.getPublicSignalName().toString(), isThrowing);
		}
				
		// Any element that is neither a Channel nor a ServiceInterface produces no business event.
		return null;
	}
}
