/*
 * Gets the UploadManager of the running test server, uploads two messages under one handle, reads
 * each back from the handle's upload data by the name it was uploaded under, and then releases the
 * handle. The XML message comes back with its content unchanged and is structured. The HL7 message
 * comes back with its line breaks changed.
 */
package emds.epi.impl.processengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.processengine.monitor.UploadManager;
import emds.epi.decl.server.processengine.monitor.data.UploadHandle;
import emds.epi.impl.serverstate.TestServer;

/**
 * Uploading an XML and an HL7 file under a handle, reading them back and releasing the handle.
 */
public class UploadManagerImplTest {

	@Test
	public void uploadsReadsBackAndReleases() throws Exception {
		TestServer.get();
		UploadManager uploads = ServiceRegistry.getServiceInstance("UploadManager", UploadManager.class);
		UploadHandle handle = uploads.createUploadHandle(false);
		// The identifier of a new handle begins with "UPLOAD_".
		assertTrue(handle.getIdentifier().startsWith("UPLOAD_"));
		// Only the id returned for the XML upload is kept, because the assertions compare it with
		// the message id read back.
		String xmlID = uploads.uploadMessage(handle, "xml", "text/xml", stream("<a><b>1</b></a>"));
		uploads.uploadMessage(handle, "hl7", "application/hl7", stream("MSH|1\nPID|2\n"));

		Message xml = (Message) uploads.getUploadData(handle).getVariable("xml");
		assertEquals(xmlID, xml.getMessageID());
		assertTrue(xml.isStructured());
		assertEquals("<a><b>1</b></a>", content(xml));
		Message hl7 = (Message) uploads.getUploadData(handle).getVariable("hl7");
		// The HL7 input "MSH|1\nPID|2\n" is read back as "MSH|1\rPID|2\r". Each line feed becomes
		// a carriage return, which is the HL7 segment separator.
		assertEquals("MSH|1\rPID|2\r", content(hl7));

		uploads.releaseHandle(handle);
		// After the release, getUploadData must throw a TechnicalException. A normal return
		// reaches fail, and any other exception also fails the test.
		try {
			uploads.getUploadData(handle);
			fail("the released handle still gives its data");
		} catch (TechnicalException e) {
			// released
		}
	}

	private static ByteArrayInputStream stream(String content) {
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the message's stream representation into memory and decodes it as UTF-8, the same
	 * charset that stream() used to encode the input.
	 */
	private static String content(Message message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.getContent(StreamRepresentation.class).writeTo(out);
		return out.toString(StandardCharsets.UTF_8.name());
	}
}
