package emds.epi.decl.modell;

/**
 * A Java archive of a scenario that scripts are compiled against.
 */
public interface JarFile extends ScenarioElement {
}
