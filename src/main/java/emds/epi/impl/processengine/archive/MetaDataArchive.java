package emds.epi.impl.processengine.archive;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.processengine.ArchiveScenarioInfo;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.util.Duration;

import java.util.List;
import java.util.Map;

/**
 * Declaration of data archive for completed process instances. A process is associated to a list of business entries, a business event, 
 * and the process state. 
 * A business entry consists of a scenario identifier (defining the process type), the process identifier (defining the process identifier within process type), 
 * and key value pairs to define the business keys and their values for this process.
 * The state of a process may either be completed, or the process was aborted.
 */
public interface MetaDataArchive
{

	/**
	 * Writes the given process information into the meta data archive.
	 * 
	 * @param processInfo
	 *            the generic status information about the process
	 * @param businessEntry
	 *            list of business key elements to reference the process (used for indexing)
	 * @param archiveTimeStamp
	 *            the point of time the process information is archived
	 * @param busEvent 
	 *            some information about the business mode returned by business mode extension
	 * @param archiveInfo
	 *            the archive meta data of the stored process content
	 * @throws TechnicalException
	 *             if the process information could not be written to the archive for technical reasons
	 * @throws EpiBaseException
	 */
	public void storeProcessInformation(MonitorProcessInfo processInfo, List<BusinessKeyEntry> businessEntry, long archiveTimeStamp, List<BusinessEventEntry> busEvent, ArchiveMetaData archiveInfo) throws TechnicalException, EpiBaseException;

	/**
	 * Returns the list of matching ArchiveProcessInfo objects in a LazyMonitorProcessData object.
	 * 
	 * @param procFilter
	 *            the filter object for the process filtering criteria
	 * @param procPropFilter
	 *            filter criteria specified for the objects in the result array (may be null to omit setting sub objects)
	 * @param size
	 *            equals to the number of ArchiveProcessInfo objects to read (if larger then number of elements, only available objects are read)
	 * @param start
	 *            the offset of the objects to select (starting with 0)
	 * @return a LazyMonitorProcessData object with the selected elements
	 * @throws EpiBaseException
	 *             if some failure occurred during the read
	 */
	public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter procFilter, LazyDataFilter procPropFilter,
			int size, int start) throws EpiBaseException;

	/**
	 * 
	 * @param highestArchiveTimestamp
	 * @param olderThenDays
	 * @return returns the list of reference of processes that should be cleared from statistic information
	 * @throws EpiBaseException
	 */
	List<ScenarioStateInfo> getProcessesToClearStatistic(long highestArchiveTimestamp, Duration olderThenDays) throws EpiBaseException;

	/**
	 * 
	 * Deletes all (failed and finished) process instances from the overview table that are older than the given duration.
	 * In order to avoid long running transactions, a maximum number of affected records can be specified by 'maxSize'
	 * 
	 * @param archiveTimeStamp
	 * @param duration
	 * @param maxSize
	 * @return the number of rows deleted from the overview table
	 * @throws EpiBaseException
	 */
	int deleteProcessOlderThen(long archiveTimeStamp, Duration duration, int maxSize) throws EpiBaseException;
	
	/**
	 * @param maxAge
	 * @param maxSize
	 * @return a list of processes that should be removed from the archive
	 * @throws EpiBaseException
	 */
	public List<ProcessInfo> getProcessToClear(Duration maxAge, int maxSize) throws EpiBaseException;
	
	/**
	 * Removes a process from the archive list.
	 * 
	 * @param procInfo
	 * @throws EpiBaseException
	 */
	public void removeProcessFromArchive(ProcessInfo procInfo) throws EpiBaseException;
	

	/**
	 * Deletes all message store entries that are older than 
	 * 'olderThenDays'.
	 * To avoid big transactions only n records can be deleted.
	 * 
	 * @param olderThenDays      objects where the last access time is older than this duration should be dropped
	 * @param maxSize           maximum number of objects that should be deleted with 1 transaction
	 * @throws EpiBaseException
	 * @return the number of cleared records
	 */
	int deleteMessageStoresOlderThen(Duration olderThenDays, int maxSize)
			throws EpiBaseException;
	
	/**
	 * Returns the list of messages older than given duration that should be cleared
	 * 
	 * @param olderThenDays
	 *            messages with timestamp older than this duration are selected
	 * @param maxSize
	 *            maximum number of elements to select
	 * @return list of message identifiers to be cleared
	 * @throws EpiBaseException
	 */
	List<String> getMessagesToClear(Duration olderThenDays, int maxSize)
			throws EpiBaseException;


	/**
	 * Returns a map of known identifiers (as key) and their associated archive scenario information (as value) stored in the archive.
	 * 
	 * @return the map of known identifiers associated with the scenario information
	 * @throws EpiBaseException
	 *             if some failure occurred
	 */
	Map<String, ArchiveScenarioInfo> getScenarioInfo() throws EpiBaseException;

	/**
	 * Returns an archive meta data object for this process identifier.
	 * 
	 * @param processIdentifier
	 * @return an archive meta data object
	 */
	ArchiveMetaData getArchiveInfo(String processIdentifier) throws EpiBaseException;

	/**
	 * Returns all of the different BusinessKey values available within archive for a specified BusinessKey that start with the given value.
	 * 
	 * @param businessKey
	 *            the business key being processed
	 * @param value
	 *            the start of the values
	 * @return all of the different available BusinessKey values that start with the value
	 * @throws EpiBaseException
	 *             if some failure occurred during the operation
	 */
	List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException;

	/**
	 * Collects and returns all available BusinessKeys within the archive from the specified scenario
	 * 
	 * @param scenarioIdentifier
	 *            the scenario identifier for the BusinessKeys that defines the process type
	 * @return a list containing BusinessKeys for the specified scenario
	 * @throws EpiBaseException
	 *             if some failure occurred during the operation
	 */
	List<String> getAllBusinessKeys(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;


	/**
	 * Rebuilds the entire process overview. Could be a long running operation
	 * @throws EpiBaseException
	 */
	void rebuildProcessOverview() throws EpiBaseException;

	
	/**
	 * Updates the process overview after the process was cleared from the archive.
	 * 
	 * @param scenarioStats the information how many aborted and finished processes are deleted for the scenario
	 * @throws EpiBaseException
	 */
	void writeProcessOverview(ScenarioStateInfo scenarioStats) throws EpiBaseException;

	/**
	 * Invalidates all caches used by the metadata archive
	 */
	void invalidateCaches();
	
	/**
	 * Activates the component
	 */
	void startup();

	/**
	 * Shuts down the component
	 */
	void shutdown();
	
}
