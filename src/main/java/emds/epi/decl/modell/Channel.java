package emds.epi.decl.modell;

/**
 * A communication channel of a scenario, served by the CommunicationEngine.
 */
public interface Channel extends ScenarioElement {

	/**
	 * @return the business group under which events of this channel are published
	 */
	String getBusinessGroup();
}
