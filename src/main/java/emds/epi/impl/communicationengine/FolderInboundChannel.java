package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * An inbound channel served as a folder: each file put into the folder is read as one message
 * (variable MSG) and handed to the MessageDispatcher as an external event with the channel's name
 * as sender, queued as the required quality of service says; then the file moves to the subfolder
 * "done" ("error" if it could not be handed on). Files whose names start with "." or end with
 * ".tmp" are still being written and wait. The answer to a message goes as a file into the
 * subfolder "response", named like the message's file.
 */
public class FolderInboundChannel implements InboundChannel {
	private static Logger logger = Logger.getLogger("emds.runtime");

	private final QName channelName;

	private final File folder;

	private volatile ChannelQOSLevel qosLevel;

	/**
	 * Volatile because it is set by caller threads and read by the poller thread.
	 */
	private volatile boolean stopped = false;

	public FolderInboundChannel(QName channelName, File folder) {
		this.channelName = channelName;
		this.folder = folder;
	}

	/**
	 * Sets the quality of service of the events; the channel reads its folder from now on.
	 */
	public void setRequiredQOS(ChannelQOSLevel qosLevel) throws EpiBaseException {
		this.qosLevel = qosLevel;
	}

	/**
	 * Stops or restarts the reading of the folder.
	 */
	void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	/**
	 * Writes the response into the subfolder "response" under the name of the file of the request
	 * (the context object); the response to a failed request holds the error and the variables.
	 */
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer response, Serializable contextObject)
			throws EpiBaseException {
		// The context object is the request file's name set on the event in receive. A null
		// context object gives "null".
		String name = String.valueOf(contextObject);
		// "order.xml" gives the base name "order". A name without a dot, or with its only dot
		// first, stays whole.
		int dot = name.lastIndexOf('.');
		String error = null;
		if (processSignal.getSignalType() != ProcessSignalType.SUCESS) {
			// The error text is the default error's code and message, else the name of the
			// outgoing edge.
			error = response.getDefaultError() != null ? response.getDefaultError().getErrorCode() + " "
					+ response.getDefaultError().getErrorMessage() : processSignal.getOutgoingEdge();
		}
		MessageFiles.writeFile(new File(folder, "response"), dot > 0 ? name.substring(0, dot) : name,
				response.getProperties(), error);
	}

	/**
	 * Hands each waiting file of the folder on, oldest first, while the channel is active.
	 */
	void poll() {
		// Only plain files are listed, so the subfolders done, error and response are never read
		// as messages. listFiles gives null when the folder is missing or unreadable.
		File[] files = folder.listFiles(file -> file.isFile() && !file.getName().startsWith(".")
				&& !file.getName().endsWith(".tmp"));
		if (files == null) {
			return;
		}
		// Files with the same modification time are ordered by name.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		for (File file : files) {
			// This is read for each file, so a stop or a missing quality of service takes effect
			// between two files. Each file uses the level read for it.
			ChannelQOSLevel qos = qosLevel;
			if (stopped || qos == null) {
				return;
			}
			receive(file, qos);
		}
	}

	/**
	 * Hands the file on as an event in a unit of work of its own.
	 */
	private void receive(File file, ChannelQOSLevel qos) {
		// Each file gets its own unit of work, so a failure rolls back only that file's event.
		RuntimeContextHandle handle = RuntimeContext.createContext(false, qos.getQualityOfService());
		try {
			Message message = MessageFiles.readMessage(file, channelName, qos.isMassData());
			FiredEvent event = new FiredEvent(channelName, qos.getQualityOfService(), null);
			event.getEventProperties().setVariable(MessageFiles.MESSAGE_VARIABLE, message);
			event.setResponse(BaseNodeData.getNodeId(), file.getName());
			ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)
					.lookupQueue(qos.getQueueName(), qos.getQualityOfService())
					.addWorkItem(new ExternalEvent(qos.getPriority(), channelName, event, qos.getQualityOfService()));
			// This is committed before the file moves, so "done" holds only files whose event was
			// queued.
			handle.commit();
			logger.info("Channel " + channelName + " received " + file.getName() + " as message "
					+ message.getMessageID());
			MessageFiles.moveFile(file, new File(new File(folder, "done"), file.getName()));
		}
		catch (Exception e) {
			// The file goes to "error" and is not picked up again by later polls.
			handle.rollback();
			logger.log(Level.SEVERE, "Channel " + channelName + " failed to receive " + file, e);
			MessageFiles.moveFile(file, new File(new File(folder, "error"), file.getName()));
		}
		finally {
			handle.close();
		}
	}
}
