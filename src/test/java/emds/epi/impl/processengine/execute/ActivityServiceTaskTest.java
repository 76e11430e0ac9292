package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A service task calls a service provided by a process, or an operation over a channel whose
 * other side (here the test) answers in the channel's folder, and goes on with the reply or along
 * its error path.
 */
public class ActivityServiceTaskTest {

	@Test
	public void callsAServiceAndTakesTheErrorPathWhenItFails() throws Exception {
		Calls.deploy("calls-service.xml");
		// The service doubles the amount, so 21 comes back as "call 42". -1 makes it fail.
		Calls.order("callsservice", "call", "good.xml", "<order><amount>21</amount></order>");
		Calls.order("callsservice", "call", "bad.xml", "<order><amount>-1</amount></order>");
		assertTrue(TestServer.await(() -> Calls.texts("callsservice", "out").contains("call 42")
				&& Calls.texts("callsservice", "failed").contains("call failed -1")));
	}

	@Test
	public void callsAChannelAndGoesOnWithTheReply() throws Exception {
		Calls.deploy("calls-channel.xml");
		Calls.order("callschannel", "in", "good.xml", "<order><amount>1</amount></order>");
		Calls.order("callschannel", "in", "bad.xml", "<order><amount>-1</amount></order>");
		// The set lives outside the awaited condition, so every retry answers only requests it has
		// not answered yet.
		Set<String> answered = new HashSet<String>();
		assertTrue(TestServer.await(() -> answer(Calls.folder("callschannel", "ask"), answered) == 2));
		assertTrue(TestServer.await(() -> Calls.texts("callschannel", "out").contains("price=3")
				&& Calls.texts("callschannel", "failed").stream().anyMatch(text -> text.contains("-1"))));
	}

	/** Answers each new request in the folder: a quote, or an error for a negative amount. */
	private static int answer(File folder, Set<String> answered) throws Exception {
		for (File request : TestServer.files(folder)) {
			String name = request.getName();
			if (answered.add(name)) {
				boolean bad = new String(Files.readAllBytes(request.toPath()), StandardCharsets.UTF_8).contains("-1");
				// The request name must have an extension, or lastIndexOf gives -1 and substring
				// throws.
				String base = name.substring(0, name.lastIndexOf('.'));
				// The reply is written under a dot name and moved atomically, so the channel reads
				// only complete replies.
				File reply = new File(folder, "response/." + base + ".tmp");
				reply.getParentFile().mkdirs();
				Files.write(reply.toPath(), (bad ? "ERROR=no quote" : "<quote><price>3</price></quote>")
						.getBytes(StandardCharsets.UTF_8));
				// An error is a .txt reply starting with "ERROR=", and a quote is an .xml reply.
				Files.move(reply.toPath(), new File(folder, "response/" + base + (bad ? ".txt" : ".xml")).toPath(),
						StandardCopyOption.ATOMIC_MOVE);
			}
		}
		// Counts every request answered so far, not only those in this call.
		return answered.size();
	}
}
