package emds.epi.impl.partner;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.partner.BOReceiver;
import emds.epi.decl.partner.PartnerService;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.communicationengine.MessageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Service "PartnerService": the partners and their subscriptions (abonements) to business
 * objects, from the configuration. A message for a partner is written as a file into the
 * partner's folder (MessageFiles). Configuration: parameter "folder" (default ./data/partners);
 * children &lt;partner name="..." node="..." folder="..."&gt; (node: default this node; folder:
 * default &lt;folder&gt;/&lt;name&gt;) with children &lt;abonement id="..." businessObject="..."/&gt;.
 */
public class PartnerServiceImpl implements PartnerService, Service {
	private static Logger logger = Logger.getLogger("emds.runtime");

	private final Map<String, Partner> partners = new LinkedHashMap<String, Partner>();

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		File baseFolder = new File(ConfigurationUtil.getParameterValue(configurationElement, "folder", "./data/partners"));
		for (ConfigurationElement element : configurationElement.getChildElements("partner")) {
			String name = element.getAttribute("name");
			Partner partner = new Partner(name, element.getAttribute("node"),
					element.hasAttribute("folder") ? new File(element.getAttribute("folder")) : new File(baseFolder, name));
			for (ConfigurationElement abonement : element.getChildElements("abonement")) {
				// A repeated abonement id keeps its first position but takes the later business
				// object.
				partner.abonements.put(abonement.getAttribute("id"), abonement.getAttribute("businessObject"));
			}
			// A repeated partner name replaces the earlier partner. LinkedHashMap keeps the first
			// position, so findAllAbonments lists partners in configuration order.
			partners.put(name, partner);
		}
	}

	public void releaseService() {
	}

	/**
	 * @return the partners (all, or the one named) with the identifiers of their abonements of the
	 *         business object; partners without such an abonement are left out
	 */
	public List<BOReceiver> findAllAbonments(String partnerName, String businessObject) throws EpiBaseException {
		List<BOReceiver> receivers = new ArrayList<BOReceiver>();
		for (Partner partner : partners.values()) {
			// A null partner name means all partners.
			if (partnerName != null && !partnerName.equals(partner.name)) {
				continue;
			}
			List<String> abonements = new ArrayList<String>();
			for (Map.Entry<String, String> abonement : partner.abonements.entrySet()) {
				// businessObject must not be null, since equals is called on it.
				if (businessObject.equals(abonement.getValue())) {
					abonements.add(abonement.getKey());
				}
			}
			if (!abonements.isEmpty()) {
				receivers.add(new Receiver(partner.name,
						partner.node != null ? partner.node : BaseNodeData.getNodeId(), abonements));
			}
		}
		return receivers;
	}

	/**
	 * Writes the message of the variables (MSG) into the folder of the partner.
	 */
	public void deliver(String partnerName, VariableContainer variables) throws EpiBaseException {
		Partner partner = partners.get(partnerName);
		if (partner == null) {
			// An unknown partner fails before anything is written.
			throw new ConfigurationException("The partner " + partnerName + " is not configured");
		}
		String file = MessageFiles.writeFile(partner.folder, null, variables.getProperties(), null);
		logger.info("Partner " + partnerName + " receives " + file);
	}

	/** A configured partner. */
	private static class Partner {
		final String name;
		final String node;
		final File folder;
		/** business object by abonement identifier */
		final Map<String, String> abonements = new LinkedHashMap<String, String>();

		Partner(String name, String node, File folder) {
			this.name = name;
			this.node = node;
			this.folder = folder;
		}
	}

	/** A partner with its abonements of one business object. */
	private static class Receiver implements BOReceiver {
		private final String partnerName;
		private final String orchestraNode;
		private final List<String> abonements;

		Receiver(String partnerName, String orchestraNode, List<String> abonements) {
			this.partnerName = partnerName;
			this.orchestraNode = orchestraNode;
			this.abonements = abonements;
		}

		public String getPartnerName() {
			return partnerName;
		}

		public String getOrchestraNode() {
			return orchestraNode;
		}

		public List<String> getAbonments() {
			return abonements;
		}
	}
}
