package emds.epi.decl.partner;

import javax.xml.namespace.QName;

/**
 * Constants of the partner integration.
 */
public class PartnerConstants {

	/** Service declaration through which messages are dispatched to partners. */
	public static final QName PARTNER_INTERFACE_DECL = new QName("urn:emds:partner", "PartnerInterface");
}
