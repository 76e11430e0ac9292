package emds.epi.decl.server.processengine;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.util.Duration;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The long-term archive service ("LongtimeArchive") of finished processes, their tokens, variables
 * and messages.
 */
public interface LongtimeArchive extends Service {

	/**
	 * Stores the message in the archive.
	 * 
	 * @return the archive identifier of the message
	 */
	String archiveMessage(Message message) throws EpiBaseException;

	/**
	 * Stores the message of the runtime message store in the archive, unless it is there already.
	 *
	 * @return the archive identifier of the message
	 */
	String archiveMessage(String messageIdentifier) throws EpiBaseException;

	/** Stores the anonymous message list of the runtime message store, with its messages, in the archive. */
	QName archiveAnonymousMessageList(QName messageListId) throws EpiBaseException;

	/** Stores the ended process with its tokens, business keys, events and runtime state in the archive. */
	void archiveProcessData(String localIdentifier) throws EpiBaseException;

	/** Removes what was archived longer ago than the duration, and compresses the older archive data to zip files. */
	void cleanupArchive(HouseKeepingStatistic mainStatisticsRecord, Duration cleanupDuration, int limit)
			throws EpiBaseException;

	/** @return true if processes and messages are archived by this implementation */
	boolean isLongtimeArchiveActive();

	/** Reads a message list from the archive back into a runtime message list. */
	MessageList importAnonymousMessageList(QName messageListId) throws EpiBaseException;

	/** @return one page of the archived processes that match the filters */
	LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size,
			int start) throws EpiBaseException;

	/**
	 * Returns the archived tokens of the process.
	 */
	List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException;

	/** @return the archived runtime state of the process, or null */
	ProcessRuntimeState getProcessRuntimeState(ProcessIdentifier processID) throws EpiBaseException;

	/** @return archive counts by scenario identifier */
	Map<String, ArchiveScenarioInfo> getArchiveOverview() throws EpiBaseException;

	/** Computes the archive counts again from the archived processes. */
	void rebuildProcessStatistic() throws EpiBaseException;

	/** @return the values archived for the business key that start with the given value */
	List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException;

	/**
	 * Returns the names of the business keys archived for the scenario.
	 */
	List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException;

	/** @return true if archived content is deleted automatically after its retention time */
	boolean isAutomaticContentDeletion();
}
