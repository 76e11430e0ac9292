package emds.epi.decl.modell;

/**
 * A communication channel of a scenario, served by the CommunicationEngine.
 */
public interface Channel extends ScenarioElement {

	/**
	 * @return the business group under which events of this channel are published
	 */
	String getBusinessGroup();

	/**
	 * @return true for an inbound channel (it receives messages and hands them to the engine),
	 *         false for an outbound one (it sends the messages it is given)
	 */
	boolean isInbound();
}
