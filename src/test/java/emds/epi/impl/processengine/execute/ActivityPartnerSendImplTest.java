/*
 * Deploys the partner scenario, then loads a partner service configuration from an XML string. The
 * configuration registers a partner named callsacme with a test folder and a subscription for the
 * business object ORDER. An order naming that partner must produce the confirmation text and
 * exactly one delivered file in the partner's folder.
 */
package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.partner.PartnerServiceImpl;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;

/**
 * A partner send delivers the message to the partner's subscription of the business object, and
 * the process goes on when the partner has it.
 */
public class ActivityPartnerSendImplTest {

	@Test
	public void deliversToThePartner() throws Exception {
		Calls.deploy("calls-partner.xml");
		File folder = TestServer.folder("partners/callsacme");
		String configuration = "<service><partner name=\"callsacme\" folder=\"" + folder.getPath() + "\">"
				+ "<abonement id=\"acme-orders\" businessObject=\"ORDER\"/></partner></service>";
		// The configuration is loaded before the order is dropped, so the partner is registered
		// when the send activity runs.
		ServiceRegistry.getServiceInstance("PartnerService", PartnerServiceImpl.class).loadConfiguration(
				new ConfigurationElement(XMLHelper.getDocumentBuilder().parse(
						new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8))).getDocumentElement()));
		Calls.order("callspartner", "in", "order.xml", "<order><partner>callsacme</partner></order>");
		assertTrue(TestServer.await(() -> Calls.texts("callspartner", "out").contains("sent to callsacme")));
		// Exactly one file in the partner folder means the message was delivered once.
		assertEquals(1, TestServer.files(folder).length);
	}
}
