package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.OutboundChannel;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * An outbound channel served as a folder: each message it sends (variable MSG) is written as a new
 * file into the folder when the unit of work of the send commits.
 */
public class FolderOutboundChannel implements OutboundChannel {
	private static Logger logger = Logger.getLogger("emds.runtime");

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
	 * Writes the message as a file.
	 *
	 * @return null: a folder gives no answer
	 */
	public Map<String, Object> serveMethod(Map<String, Object> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		String name = MessageFiles.writeFile(folder, null, properties, null);
		logger.info("Channel " + channelName + " sends " + name);
		return null;
	}
}
