package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * Describes where in a scenario something happened (scenario, element and detail element);
 * created by emds.util.EventHelper.createScenarioContext.
 */
public interface ScenarioContext extends Serializable {
}
