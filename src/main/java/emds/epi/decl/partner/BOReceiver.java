package emds.epi.decl.partner;

import java.util.List;

/**
 * A partner that has subscribed to a business object, with its subscriptions.
 */
public interface BOReceiver {

	/**
	 * Returns the name of the subscribed partner.
	 */
	String getPartnerName();


	/**
	 * Returns the cluster node that serves the partner.
	 */
	String getOrchestraNode();


	/**
	 * Returns the identifiers of the partner's subscriptions to the business object.
	 */
	List<String> getAbonments();
}
