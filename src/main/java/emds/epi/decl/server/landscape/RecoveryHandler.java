package emds.epi.decl.server.landscape;

/**
 * Decides how a global transaction left open by a failure is recovered.
 */
public interface RecoveryHandler {

	/**
	 * Returns the option code that tells how the open transaction is recovered.
	 */
	public int getRecoveryOption(String transactionIdentifier, String externalIdentifier);


	public void releaseRecoveryInformation(String transactionIdentifier, String externalIdentifier);
}
