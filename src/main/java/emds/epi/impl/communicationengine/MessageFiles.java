package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.XMLHelper;
import emds.util.MimeHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Reads files into messages of the MessageStore and writes messages (and variables) as files.
 */
public final class MessageFiles {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/** The variable that holds the message of a channel. */
	public static final String MESSAGE_VARIABLE = "MSG";

	/** The message property that names the file a message was read from. */
	public static final String PROPERTY_FILENAME = "FILENAME";

	/**
	 * Keeps generated names apart for messages written without an identifier in the same
	 * millisecond.
	 */
	private static final AtomicLong COUNTER = new AtomicLong();

	private MessageFiles() {
	}

	/**
	 * Reads the file as a new message: an XML message when its name ends with ".xml", else a
	 * binary one with the content type the platform guesses from the name.
	 */
	public static Message readMessage(File file, QName messageType, boolean massData) throws EpiBaseException {
		MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(PROPERTY_FILENAME, file.getName());
		MessageBuilder builder = null;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			if (file.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
				MessageStreamBuilder streamBuilder = messageStore.getMessageBuilder(messageType, properties,
						MessageStreamBuilder.class, massData);
				builder = streamBuilder;
				streamBuilder.buildMessageContentFromXMLStream(in);
			}
			else {
				// probeContentType may return null; in that case the message is loaded as
				// application/octet-stream.
				String contentType = Files.probeContentType(file.toPath());
				BinaryMessageBuilder binaryBuilder = messageStore.getMessageBuilder(messageType, properties,
						BinaryMessageBuilder.class, massData);
				builder = binaryBuilder;
				binaryBuilder.loadBinaryMessage(contentType != null ? contentType : "application/octet-stream", in);
			}
			return builder.getMessage();
		}
		catch (IOException e) {
			throw new TechnicalException("Failed to read " + file, e, true);
		}
		finally {
			// The builder is closed even after getMessage() has returned the message.
			if (builder != null) {
				builder.close();
			}
		}
	}

	/**
	 * @return the content of the message as text (in its encoding, else UTF-8)
	 */
	public static String getText(Message message) throws EpiBaseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String encoding = writeContent(message, out)[1];
		// A DOM message is always written in UTF-8. A stream without a known encoding is also read
		// as UTF-8.
		return new String(out.toByteArray(), encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8);
	}

	/**
	 * Writes the content of the message to the stream.
	 *
	 * @return the content type and the encoding of the content (each null if not known)
	 */
	private static String[] writeContent(Message message, OutputStream out) throws EpiBaseException {
		try {
			// The stream representation comes first. Only when the message has none is its DOM
			// serialized.
			try (StreamRepresentation stream = message.getContent(StreamRepresentation.class)) {
				if (stream != null) {
					stream.writeTo(out);
					return new String[] { stream.getContentType(), stream.getEncoding() };
				}
			}
			try (DOMRepresentation dom = message.getContent(DOMRepresentation.class)) {
				XMLHelper.writeNode(out, dom.getDocument(), "UTF-8", true, "1.0", "no");
				return new String[] { "text/xml", "UTF-8" };
			}
		}
		catch (EpiBaseException e) {
			// Platform exceptions pass through unchanged; only other failures are wrapped.
			throw e;
		}
		catch (Exception e) {
			throw new TechnicalException("Failed to read the content of message " + message.getMessageID(), e, false);
		}
	}

	/**
	 * Writes the message of the variables (MSG) into a new file of the folder: a message with its
	 * content (extension xml, txt or bin), any other value as its text; without MSG, each variable
	 * as a line "name=value". The file is written under a temporary name and takes its name with
	 * the commit of the unit of work; a rollback deletes it.
	 *
	 * @param baseName the name of the file without extension; null for the message identifier or a
	 *            new name
	 * @param error written first as the line "ERROR=error", followed by the variables; or null
	 * @return the name the file is to take
	 */
	public static String writeFile(File folder, String baseName, Map<String, Object> variables, String error)
			throws EpiBaseException {
		Object value = variables.get(MESSAGE_VARIABLE);
		if (baseName == null) {
			// Every character other than a letter, digit, "_", "." or "-" becomes "_", so the
			// identifier stays one file name in the folder: "a/b:c" gives "a_b_c".
			baseName = value instanceof Message ? ((Message) value).getMessageID().replaceAll("[^\\w.-]", "_")
					: "message-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet();
		}
		String extension = "txt";
		try {
			Files.createDirectories(folder.toPath());
			// The temporary file lies in the same folder, starting with "." and ending with
			// ".tmp", so it never has the name of a finished file, and the commit only renames it.
			final File temporary = File.createTempFile("." + baseName + "-", ".tmp", folder);
			try (OutputStream out = new FileOutputStream(temporary)) {
				// With an error, the message content is never written; the error line and the
				// variables are written instead.
				if (error == null && value instanceof Message) {
					Message message = (Message) value;
					String contentType = writeContent(message, out)[0];
					if (message.isStructured() || "xml".equals(MimeHelper.getSubType(contentType))) {
						extension = "xml";
					}
					else if (contentType == null || !contentType.startsWith("text/")) {
						extension = "bin";
					}
				}
				else {
					Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
					if (error == null && value != null) {
						writer.write(String.valueOf(value));
					}
					else {
						if (error != null) {
							writer.write("ERROR=" + error + "\n");
						}
						// The TreeMap sorts the variables by name, so the lines always come in the
						// same order.
						for (Map.Entry<String, Object> variable : new TreeMap<String, Object>(variables).entrySet()) {
							writer.write(variable.getKey() + "=" + variable.getValue() + "\n");
						}
					}
					// The writer is flushed but not closed. The try statement closes the stream,
					// and the flush makes sure the writer's buffered characters reach it first.
					writer.flush();
				}
			}
			// The returned name is the one meant for the file. If a file of that name exists at
			// commit, moveFile puts a number in front, and the file ends up under a different
			// name.
			final File target = new File(folder, baseName + "." + extension);
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				@Override
				public void commit() throws EpiBaseException {
					moveFile(temporary, target);
				}

				@Override
				public void rollback() {
					// After a rollback no file of the target name ever appears.
					temporary.delete();
				}
			});
			return target.getName();
		}
		catch (IOException e) {
			throw new TechnicalException("Failed to write a file into " + folder, e, true);
		}
	}

	/**
	 * Moves the file to the target; when the target exists, to a name with a number in front.
	 */
	static void moveFile(File file, File target) {
		try {
			Files.createDirectories(target.getParentFile().toPath());
			File destination = target;
			// The numbers always go in front of the original name: "a.xml", then "1-a.xml", then
			// "2-a.xml".
			for (int i = 1;; i++) {
				try {
					Files.move(file.toPath(), destination.toPath());
					return;
				}
				catch (FileAlreadyExistsException e) {
					destination = new File(target.getParentFile(), i + "-" + target.getName());
				}
			}
		}
		catch (IOException e) {
			// The failure is only logged and never reaches the caller. The file stays where it
			// was.
			logger.log(Level.SEVERE, "Failed to move " + file + " to " + target, e);
		}
	}
}
