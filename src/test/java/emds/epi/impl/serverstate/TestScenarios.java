package emds.epi.impl.serverstate;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.xml.namespace.QName;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.decl.server.processengine.dispatcher.TokenReferenceIterator;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/**
 * The scenarios of the tests on the running server: deployed from src/test/resources/scenarios,
 * their channels as folders, the tokens that wait for messages.
 */
public class TestScenarios {

	/** Deploys the scenario file, its placeholders filled in with the arguments when there are any. */
	public static void deploy(String file, Object... arguments) throws Exception {
		// Starts the shared server if no test has yet.
		TestServer.get();
		try (InputStream in = TestScenarios.class.getResourceAsStream("/scenarios/" + file)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Formatted only when arguments are given. A scenario deployed without arguments may
			// contain '%' as is, but with arguments every literal '%' must be '%%'.
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class).deploy(
					(arguments.length > 0 ? String.format(text, arguments) : text).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Puts a message file into the folder of an inbound channel, written under a name that the
	 * channel skips and then renamed.
	 */
	public static File put(String scenario, String channel, String name, String content) throws Exception {
		return put(new File(TestServer.folder("channels/" + scenario + "/" + channel), name), content);
	}

	/** Writes the file under a name that an inbound channel skips, then renames it. */
	public static File put(File file, String content) throws Exception {
		// The dot file is written next to the target, so the move is a rename within one folder,
		// as ATOMIC_MOVE needs. The channel never sees a partly written file. The folder must
		// already exist, because Files.write creates no folders.
		Files.move(Files.write(new File(file.getParentFile(), "." + file.getName()).toPath(), content.getBytes(StandardCharsets.UTF_8)),
				file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return file;
	}

	/**
	 * Puts an order with each id into the channel "orders" and waits until as many tokens wait for
	 * the recipient.
	 */
	public static boolean startWaiting(String scenario, QName recipient, String... ids) throws Exception {
		// Each id becomes the file id.xml, so the ids must be distinct for the count to reach
		// ids.length.
		for (String id : ids) {
			put(scenario, "orders", id + ".xml", "<order><id>" + id + "</id></order>");
		}
		// Waits for equality, not at least, so tokens left from earlier puts for the same
		// recipient make this fail.
		return TestServer.await(() -> waiting(recipient) == ids.length);
	}

	/** The messages that an outbound channel has sent, by name. */
	public static String[] sent(String scenario, String channel) throws Exception {
		File[] files = TestServer.files(TestServer.folder("channels/" + scenario + "/" + channel));
		String[] contents = new String[files.length];
		for (int i = 0; i < contents.length; i++) {
			contents[i] = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
		}
		// Sorted by content, so callers get a fixed order whatever order the folder is listed in.
		Arrays.sort(contents);
		return contents;
	}

	/** The number of tokens in the MessageDispatcher's wait list of the recipient. */
	public static int waiting(QName recipient) throws Exception {
		// The dispatcher is read inside a runtime context. It is rolled back because nothing is
		// meant to change.
		RuntimeContextHandle handle = RuntimeContext.createContext(false, QualityOfService.PERSISTENT);
		try {
			TokenReferenceIterator iterator = ServiceRegistry.getServiceInstance("MessageDispatcher",
					MessageDispatcher.class).getIterator(recipient);
			int count = 0;
			// A null iterator means no wait list, which counts as 0. next() only advances.
			for (; iterator != null && iterator.hasNext(); iterator.next()) {
				count++;
			}
			return count;
		} finally {
			handle.rollback();
			handle.close();
		}
	}
}
