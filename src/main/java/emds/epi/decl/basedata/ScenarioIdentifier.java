package emds.epi.decl.basedata;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a deployed process scenario by its unique identifier.
 */
public class ScenarioIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String scenario;


	public ScenarioIdentifier(String scenario) {
		this.scenario = scenario;
	}


	/**
	 * Returns the scenario identifier as it is stored in the database tables.
	 */
	public String getScenario() {
		return scenario;
	}


	/**
	 * Returns the unique identifier of the deployed scenario.
	 */
	public String getUniqueIdent() {
		// Returns the same string as getScenario.
		return scenario;
	}


	@Override
	public boolean equals(Object obj) {
		// Two identifiers whose scenario is null are equal, and hashCode gives 0 for null, so
		// equals and hashCode stay consistent.
		return obj instanceof ScenarioIdentifier && Objects.equals(scenario, ((ScenarioIdentifier) obj).scenario);
	}


	@Override
	public int hashCode() {
		return Objects.hashCode(scenario);
	}


	@Override
	public String toString() {
		return scenario;
	}
}
