package emds.epi.decl.modell;

/**
 * A mapping between messages, executed by the MappingService.
 */
public interface MessageMapping extends ScenarioElement {
}
