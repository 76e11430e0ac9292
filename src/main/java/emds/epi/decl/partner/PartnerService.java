package emds.epi.decl.partner;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * Service that knows the partners and their subscriptions to business objects.
 */
public interface PartnerService {

	/**
	 * Returns every partner that subscribed to the business object; a null partner name means all
	 * partners (publish), otherwise only the named partner.
	 */
	List<BOReceiver> findAllAbonments(String partnerName, String businessObject) throws EpiBaseException;
}
