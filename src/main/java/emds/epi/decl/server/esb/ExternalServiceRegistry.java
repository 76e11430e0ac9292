/*
 * Maps a reference to an external-service scenario element onto the ExternalService client that
 * callers then submit requests through.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

/**
 * The clients of external services (service "ExternalServiceRegistry").
 */
public interface ExternalServiceRegistry {

	ExternalService getServiceClient(Reference<? extends ScenarioElement> service) throws EpiBaseException;
}
