package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.IPersistenceContext;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * An outbound channel served as a folder: each message it sends (variable MSG) is written as a new
 * file into the folder when the unit of work of the send commits.
 * <p>
 * A call of an operation (variable OPERATION_NAME, which a service task sets) is answered: the
 * request is written at once, in a unit of work of its own, and its name is kept in the caller's
 * persistence context; each try of the call then looks for the reply, a file named like the
 * request in the subfolder "response" (where an inbound channel served from the same folder writes
 * its answers) for up to five seconds, and returns it as the message MSG. While there is none the
 * call fails repeatably, so that the caller tries again after its retry delay; a reply whose text
 * starts with "ERROR=" fails the call.
 */
public class FolderOutboundChannel implements OutboundChannel {
	private static Logger logger = Logger.getLogger("emds.runtime");

	private static final String OPERATION_NAME = "OPERATION_NAME";

	/** Milliseconds a try of a call waits for the reply. */
	private static final long REPLY_WAIT = 5000L;

	private final QName channelName;

	private final File folder;

	public FolderOutboundChannel(QName channelName, File folder) {
		this.channelName = channelName;
		this.folder = folder;
	}

	/**
	 * A file system takes part in no global transaction.
	 */
	public boolean supportsGlobalTransaction() {
		return false;
	}

	/**
	 * Writes the message as a file; a call of an operation waits for the reply.
	 *
	 * @return the reply (variable MSG) to a call of an operation, else null
	 */
	public Map<String, Object> serveMethod(Map<String, Object> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		if (properties.get(OPERATION_NAME) != null) {
			return call(properties, optimizeForMassData);
		}
		String name = MessageFiles.writeFile(folder, null, properties, null);
		logger.info("Channel " + channelName + " sends " + name);
		return null;
	}

	private Map<String, Object> call(final Map<String, Object> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		IPersistenceContext context = RuntimeContext.obtainContext().getContextObject("_PERSISTENCE_CONTEXT_",
				IPersistenceContext.class);
		final String[] name = new String[1];
		// A later try finds the request name kept by the first try and only looks for the reply
		// again; writing the request a second time would send a second request.
		if (context != null && context.hasContextObject()) {
			name[0] = (String) context.loadContextObject();
		}
		else {
			// The request is written in a unit of work of its own so that its file takes its name
			// when that unit of work commits. In the caller's unit of work it would stay a
			// temporary file until after the call returned, so no reply could come while this try
			// waits.
			RuntimeContext.executeWithStandardException(
					() -> name[0] = MessageFiles.writeFile(folder, null, properties, null));
			logger.info("Channel " + channelName + " sends the request " + name[0] + " for "
					+ properties.get(OPERATION_NAME));
			if (context != null) {
				context.persistContextObject(name[0]);
			}
		}
		// The dot is kept so that only replies to this request match: for "message-17-3.txt" the
		// prefix is "message-17-3.", which matches "message-17-3.xml" but not "message-17-30.txt".
		String baseName = name[0].substring(0, name[0].lastIndexOf('.') + 1);
		final File responses = new File(folder, "response");
		File[] replies;
		// Polls every 100 ms. The folder is listed once more before the timeout is checked, so a
		// reply that arrives at the last moment is still taken.
		for (long end = System.currentTimeMillis() + REPLY_WAIT;; sleep()) {
			replies = responses.listFiles(file -> file.isFile() && file.getName().startsWith(baseName));
			if (replies != null && replies.length > 0) {
				break;
			}
			if (System.currentTimeMillis() > end) {
				// A repeatable failure, as the class comment describes. The next try of the call
				// waits for the same request and does not write it again.
				throw new TechnicalException("No reply to " + name[0] + " in " + responses + " yet", true);
			}
		}
		// When several files match, the first one listed is taken. listFiles gives no order.
		final File reply = replies[0];
		final File done = new File(new File(responses, "done"), reply.getName());
		String text;
		try {
			text = new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			throw new TechnicalException("Failed to read " + reply, e, true);
		}
		if (text.startsWith("ERROR=")) {
			// An error reply is moved at once rather than on commit, because the exception that
			// follows ends this try without a commit.
			MessageFiles.moveFile(reply, done);
			// Only the first line of the error reply is reported, without its 6-character "ERROR="
			// prefix.
			throw new TechnicalException("The reply " + reply.getName() + " is an error: "
					+ text.split("\n", 2)[0].substring(6), false);
		}
		// A good reply is moved only when the caller commits. After a rollback it stays in place,
		// and the next try reads it again.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void commit() {
				MessageFiles.moveFile(reply, done);
			}
		});
		logger.info("Channel " + channelName + " receives the reply " + reply.getName());
		return Collections.<String, Object> singletonMap(MessageFiles.MESSAGE_VARIABLE,
				MessageFiles.readMessage(reply, channelName, optimizeForMassData));
	}

	private static void sleep() throws TechnicalException {
		try {
			Thread.sleep(100);
		}
		catch (InterruptedException e) {
			// The interrupt flag is set again so that the callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new TechnicalException(e, true);
		}
	}
}
