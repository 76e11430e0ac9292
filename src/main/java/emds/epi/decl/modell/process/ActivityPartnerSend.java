package emds.epi.decl.modell.process;

/**
 * Sends a business object to the partners subscribed to it.
 */
public interface ActivityPartnerSend extends Activity {

	/**
	 * @return whether the object is published to every subscribed partner
	 */
	boolean isMultiPublish();

	/**
	 * @return whether a failed send raises an error
	 */
	boolean isSendErrorOnFailure();
}
