package emds.epi.impl.processengine.archive;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ArchiveScenarioInfo;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.ProcessHelper;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.util.Duration;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;
import emds.util.file.DirectoryHelper;
import emds.webservice.factory.ExportServiceMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Implementation of the long time archive, managing the different subcomponenents.
 */
public class LongtimeArchiveImpl implements LongtimeArchive, ConfigurableObject {
	
	private static Logger logger = Logger.getLogger("emds.runtime.messagestore.archive");

	/** Message factory prefix of the full message archive */
	static final String STANDARD_ARCHIVE = "archive";
	/** Message factory prefix of the paged tree archive */
	static final String PAGED_ARCHIVE = "archiveptree";
	
	/** Name of configuration entry for the main archive path.*/
	static final String ATT_ARCHIVE_PATH = "archivpath";
	/** Name of configuration entry for automatic content deletion on cleanup */
	static final String ATT_AUTO_DELETE = "automaticDeletion";
	/** Name of configuration attribute for the limit of process log entries being archived to LTA */
	static final String ATT_PROCESS_TOKEN_LIMIT = "processTokenInfoLimit";
	/** Name of configuration entry for the value unlimited*/
	static final String ATT_VAL_UNLIMITED = "unlimited";

	/** Name of configuration entry to resolve message references */
	static final String ATT_RESOLVE_MESSAGE_REFS = "resolveMessageReferences";
	
	/** Magic number to encoded unlimited length for process token limit*/
	static final int UNLIMITED_PROCESS_LOG = Integer.MAX_VALUE;
	
	/** The archiver for storing the process state for runtime access through the LTA */
	private ProcessContentArchiver processContentArchiver;
	/** Interface to the metadata archive database */
	private MetaDataArchive metaDataArchive;
	/** Main directory for all LTA files.*/
	private File exportDirectory; 
	/** If true, the contents are beeing removed from LTA on cleanup*/
	private boolean deleteContent;
	/** The archiver for storing and reading MessageList objects*/
	private MessageListArchiver messageListArchiver= null;
	/** Compressor component for the CompressedFiles */
	private DBToFileCompressor dbToFileCompressor;
	/** Cleanup manager for removing old Process entrries*/
	private ArchiveCompressCleanup processCompressCleanup;
	/** Cleanup manager for removing old message entries */
	private ArchiveCompressCleanup messageCompressCleanup;
	/** Limit passed to the cleanup of compressed entries */
	private int compressLimit; 
	/** The file for the message store*/
	private File messageArchive;
	/** The file for the process store */
	private File processArchive;
	/** The dir, holding all zipped message stores */
	private File messageZipDirectory;
	/** The dir, holding all zipped process informations */
	private File processZipDirectory;
	/** The maximum number of token info records being included in the LTA information */
	private int limitOfTokenInfoRecords = Integer.MAX_VALUE;	
	
	
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		
		
		// The default compress delay is 7 days, used when there is no "compress" child. In that
		// case compressLimit stays 0.
		Duration compressAfter = new Duration(7, TimeUnit.DAY);
	
		ConfigurationElement compress = configurationElement.getChild("compress");
		if(compress != null) {
			// When "compress" is present, its "after" and "limit" attributes must parse as
			// integers, or loading fails with NumberFormatException. An unknown "unit" becomes
			// null.
			int delay = Integer.parseInt(compress.getAttribute("after"));
			final TimeUnit unit= Enums.searchValueIgnoreCase(compress.getAttribute("unit"), TimeUnit.class, null);
			
			compressAfter = new Duration(delay, unit);
			
			compressLimit = Integer.parseInt(compress.getAttribute("limit"));
		}

		
		String processTokenInfoLimit = configurationElement.getAttribute(ATT_PROCESS_TOKEN_LIMIT, ATT_VAL_UNLIMITED);
		// The attribute defaults to "unlimited", matched without regard to case. Any other value
		// must be an integer.
		if(processTokenInfoLimit.equalsIgnoreCase(ATT_VAL_UNLIMITED)) {
			limitOfTokenInfoRecords = UNLIMITED_PROCESS_LOG;
		} else {
			limitOfTokenInfoRecords = Integer.parseInt(processTokenInfoLimit);
			
		}
		
		exportDirectory = new File(configurationElement.getAttribute(ATT_ARCHIVE_PATH));
		// mkdirs result is ignored; a directory that cannot be created shows up later when files
		// are written.
		exportDirectory.mkdirs();

		processArchive = new File(exportDirectory, "process");
		
		
		processContentArchiver = new ProcessContentArchiver(processArchive);
		metaDataArchive = new ProcessMetaDataArchiveDBImpl(processArchive);
		deleteContent = Boolean.parseBoolean(configurationElement.getAttribute(ATT_AUTO_DELETE));
		
		// Setup message storage
		messageArchive= new File(exportDirectory, "messagestore");
		messageListArchiver = new MessageListArchiver(messageArchive);
		
		messageZipDirectory= ArchiveFileHelper.makeZipPath(messageArchive);
		messageZipDirectory.mkdirs();

		processZipDirectory = ArchiveFileHelper.makeZipPath(processArchive);
		processZipDirectory.mkdirs();
		

		
		dbToFileCompressor = new DBToFileCompressor(compressAfter, 500);
		
		processCompressCleanup = new ArchiveCompressCleanup(processZipDirectory);
		messageCompressCleanup = new ArchiveCompressCleanup(messageZipDirectory);
		
		// Startup comes last, after every path and component is set up.
		metaDataArchive.startup();
	}
	
	public QName archiveAnonymousMessageList(QName messageListId)
			throws EpiBaseException {
		// Create the runtime context for the archive operation
		RuntimeContextHandle context= RuntimeContext.createContext(false);
		// Reading and storing share one runtime context: it is committed on success and rolled
		// back on EpiBaseException. Other exceptions skip the rollback but still close the
		// context.
		try {
			MessageStore messageStore= ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			
			MessageList messageList= messageStore.getMessageListFactory().getAnonymousMessageList(messageListId);
			// Perform the archive
			if(messageList!=null)
				messageListArchiver.storeMessageList(messageList);
			
			// A missing list (null) is not an error. The context is still committed and the given
			// id is returned.
			context.commit();

		} catch (EpiBaseException ex) {
			context.rollback();
			throw(ex);
		} finally {
			context.close();
		}
		
		return(messageListId);
	}

	/**
	 * Checks the configuration to either retrieve the full token log or only a
	 * limited range. 
	 * @param processIdentifier The required process identifier 
	 */	
	private List<ProcessTokenInfo> getProcessLog(ProcessIdentifier processIdentifier) throws EpiBaseException {
		ProcessMonitoring processMonitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);

		// Check if we should do the paged token info retrieval
		if(limitOfTokenInfoRecords == UNLIMITED_PROCESS_LOG) {
			return(processMonitoring.getProcessTokenInfo(processIdentifier));
		}
		
		// Only the first limitOfTokenInfoRecords entries, starting at offset 0, are archived.
		// Entries beyond the limit are not stored.
		return(processMonitoring.getProcessTokenInfoPaged(processIdentifier, 0, limitOfTokenInfoRecords));
		
	}
	
	@Override
	public MessageList importAnonymousMessageList(QName messageListId)
			throws EpiBaseException {

		return(messageListArchiver.importMessageListFromArchive(messageListId));
	
		
	}

	public void archiveProcessData(String localIdentifier)
			throws EpiBaseException {
		
		
		ProcessMonitoring processMonitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
		
		ProcessIdentifier processIdentifier = ProcessHelper.createProcessIdentifier(localIdentifier);
		
		MonitorProcessInfo processInfo = processMonitoring.getProcessInfosForProcess(processIdentifier);
		
		// A process unknown to monitoring is skipped silently; nothing is archived and no error is
		// raised.
		if(processInfo == null) {
			return;
		}
		List<BusinessKeyEntry> businessKeys = processMonitoring.getBusinessKeys(processIdentifier);
		List<ProcessTokenInfo> token = getProcessLog(processIdentifier);
		List<BusinessEventEntry> busEvent = processMonitoring.getBusinessEvents(processIdentifier);
		
		// Context for storing mappings to imported messages for variable adjustment
		Map<String,String> messageImportContext= new HashMap<String,String>();
		
		// Copy all messages
		long currentTimeMillis = System.currentTimeMillis();
		// Message references inside token variables must be rewritten to archive identifiers
		// before the tokens are stored. Otherwise the stored process would point at runtime
		// messages that cleanup may remove. The same timestamp is shared by the content and
		// metadata stores so the two records match.
		adjustProcessMessages(token,currentTimeMillis,messageImportContext);
		
		ArchiveMetaData archiveInfo= processContentArchiver.storeProcessInformation(processInfo, 
				token,
				processMonitoring.getProcessRuntimeState(new ProcessIdentifier(localIdentifier,null)),
				businessKeys,
				busEvent,
				currentTimeMillis,
				messageImportContext);
		// Store the required Metadata information 
		metaDataArchive.storeProcessInformation(processInfo, businessKeys,currentTimeMillis, busEvent, archiveInfo);
		
		// Caches are invalidated after the metadata write so that later lazy queries can see the
		// newly archived process.
		metaDataArchive.invalidateCaches();
	}
	
	private void adjustVariables(List<ProcessVariables> vars,long archiveTime,Map<String,String> messageImportContext) throws EpiBaseException {
		for(ProcessVariables var:vars) {
			if (var.isMessageReference()) {
				
				String messageIdentifier = var.getValue();
				// This branch duplicates the cache check inside getArchiveMessageIdentifier.
				// Either path rewrites the variable value in place to the archive identifier.
				if(messageImportContext.containsKey(messageIdentifier)) {
					var.setValue(messageImportContext.get(messageIdentifier));
				} else {
					var.setValue(getArchiveMessageIdentifier(var.getValue(), messageImportContext));
				}
			}
		}
	}
	
	
	/**
	 * Loops through all variables and import all MessageReferences from Non-archived Messages.
	 * <p>
	 * @param token The list of tokens being checked
	 * @param archiveTime The archive time for storing archive into ptree archive
	 * @throws EpiBaseException Thrown in case of severe technical or even functional failures.
	 */
	private void adjustProcessMessages(List<ProcessTokenInfo> token, long archiveTime,Map<String,String> messageImportContext) throws EpiBaseException {
		for(ProcessTokenInfo tok: token) {
			adjustVariables(tok.getLocalVariables(),archiveTime,messageImportContext);
			adjustVariables(tok.getProcessVariables(), archiveTime,messageImportContext);
		}		

	}
	
	
	
	private MessageFactory getArchiveMessageFactory(Message message) {
		MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		// Mass data goes to the paged tree archive ("archiveptree"); everything else goes to the
		// full message archive ("archive").
		if(message.isMassData()) {
			return(messageStore.getMessageFactoryForPrefix(PAGED_ARCHIVE));
		} else {
			return(messageStore.getMessageFactoryForPrefix(STANDARD_ARCHIVE));
		}
	}
		
	
	public String archiveMessage(String messageIdentifier) throws EpiBaseException {
		
		// Identifiers that already carry an archive prefix, or the "memory" prefix, are returned
		// unchanged. Note that "archiveptree" also starts with "archive", so the PAGED_ARCHIVE
		// test is already covered by the STANDARD_ARCHIVE one.
		if(messageIdentifier.startsWith(PAGED_ARCHIVE) ||
		   messageIdentifier.startsWith(STANDARD_ARCHIVE) ||
		   messageIdentifier.startsWith("memory")) {
			   
			return(messageIdentifier);
			
		}
		
		Map<String,String> messageArchiveContext = new HashMap<String,String>();
		
		MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		
		// When the message is not in the runtime store, only the identifier it would have in the
		// archive is computed; nothing is exported. Prefixes other than "ptree" and "persistent"
		// leave the factory null, and the lookup below then throws a NullPointerException.
		if(!messageStore.isMessageAvailable(messageIdentifier)) { // it is not our message, but the message can be already imported
		
			MessageFactory messageFactory = null;
			
			if(messageIdentifier.startsWith("ptree")) { // It is massdata, so we use the paged archive
				messageFactory = messageStore.getMessageFactoryForPrefix(PAGED_ARCHIVE);
			} else if(messageIdentifier.startsWith("persistent")) { // It is full data, we use the simple archive
				messageFactory = messageStore.getMessageFactoryForPrefix(STANDARD_ARCHIVE);
			}
			
			// It is not an anonymous message, so the creator factory is known;
			
			messageArchiveContext.put(messageIdentifier, messageFactory.getImportedMessageIdentifier(messageIdentifier));
		}  else { // The message is available in the message store, so we can import it
			
			Message message= messageStore.getMessageByReference(messageIdentifier);
			
			try {
				// Failures are only logged so that archiving a process keeps going. In that case
				// the context is still empty and the method returns null.
				return(intArchiveMessage(message,messageArchiveContext));
			} catch (EpiBaseException e) {
				// Must not break! Just log what happened
				logger.log(Level.SEVERE,"Failed to archive message for process",e);
			}
		}
		return(messageArchiveContext.get(messageIdentifier));

	}

	public String getArchiveMessageIdentifier(String messageIdentifier, Map<String,String> messageImportContext) throws EpiBaseException {

		
		if(messageIdentifier.startsWith(PAGED_ARCHIVE) ||
		   messageIdentifier.startsWith(STANDARD_ARCHIVE) ||
		   messageIdentifier.startsWith("memory")) {
			   
			return(messageIdentifier);
			
		}
		
		
		// The map is shared across one process archive run, so each identifier is resolved once.
		// Later variables that point to the same message reuse the mapped archive identifier.
		if(!messageImportContext.containsKey(messageIdentifier)) {
			
			MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);

			MessageFactory messageFactory = null;
			
			if(messageIdentifier.startsWith("ptree")) { // It is massdata, so we use the paged archive
				messageFactory = messageStore.getMessageFactoryForPrefix(PAGED_ARCHIVE);
			} else if(messageIdentifier.startsWith("persistent")) { // It is full data, we use the simple archive
				messageFactory = messageStore.getMessageFactoryForPrefix(STANDARD_ARCHIVE);
			}
			
			// It is not an anonymous message, so the creator factory is known;
			
			messageImportContext.put(messageIdentifier, messageFactory.getImportedMessageIdentifier(messageIdentifier));
		} 
		return(messageImportContext.get(messageIdentifier));

	}
	
	
	/**
	 * Archive a given message.
	 * <p>
	 * The archive component will import the message into the internal archive and makes the data than accessible for the process relation.
	 * @param message The message being archived.
	 * @return Message identifier identifying the message in the longtime archive
	 * @throws EpiBaseException Thrown in cas of harsh problems with the persistence layer
	 */
	@Override
	public String archiveMessage(Message message) throws EpiBaseException {
		return(intArchiveMessage(message,new HashMap<String,String>())); 
	}
	
	private String intArchiveMessage(Message message,Map<String,String> messageArchiveContext) throws EpiBaseException {
		if(message == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.archiving_of_message_failed._message_can't_be_null"),false);
		}
		String messageId = message.getMessageID();
		
		
		// Check if it really needs to be persistent...
		if(message.getQualityOfService() != QualityOfService.PERSISTENT) {
			return(messageId);
		}
		
		if(!messageArchiveContext.containsKey(messageId)) {
		
			MessageFactory archiveMessageFactory= getArchiveMessageFactory(message);
	
			MessageStore messageStore= ServiceRegistry.getServiceInstance("MessageStore",MessageStore.class);
			// Only export message to factory if the message is available on runtime
			if(messageStore.isMessageAvailable(messageId) && !archiveMessageFactory.isMessageImported(messageId)) {
				message.exportMessageTo(archiveMessageFactory, false);
			}
			
			messageArchiveContext.put(messageId,archiveMessageFactory.getImportedMessageIdentifier(messageId));
		}
		return(messageArchiveContext.get(messageId));
		
	}	
	

	@Override
	public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size,
			int start)throws EpiBaseException {
		return metaDataArchive.getProcessInfosLazy(filterObject, dataFilter, size, start);
	}

	@Override
	public ProcessRuntimeState getProcessRuntimeState(
			ProcessIdentifier processID) throws EpiBaseException {
		
		// A missing archived state is reported as a TechnicalException, never as null.
		ProcessRuntimeState state = processContentArchiver.getProcessRuntimeState(metaDataArchive.getArchiveInfo(processID.getProcessIdentifier()), processID.getProcessIdentifier());
		if(state == null) {
			throw new TechnicalException("Failed to load process runtimestate",false);
		}
		return(state);
	}
	
	/**
	 * Retrieve the the process token info in a paged way from the process log.
	 * <p>
	 * The processid is mapped against the available process archives and the token information will be retrieved from the available archives. 
	 * @param processID The required process indentifier
	 * @param startPos The start position (0-n) where the range does start
	 * @param count The count of record fetched from the log
	 * @return The paged token information from the process log
	 * @throws EpiBaseException Thrown in case of sever technical or even functional problems
	 */
	@ExportServiceMethod(parameterNames="processID,startPos,count")
	public List<ProcessTokenInfo> getProcessTokenInfoPaged(ProcessIdentifier processID,int startPos,int count) throws EpiBaseException {

		// Loads the whole archived token list and then slices it, so every page costs a full load.
		// For example, startPos 10 and count 5 returns entries 10 to 14, fewer if the list is
		// shorter, and an empty list if startPos lies past the end.
		List<ProcessTokenInfo> fullResult = getProcessTokenInfo(processID);
		List<ProcessTokenInfo> deltaResult = new ArrayList<ProcessTokenInfo>();
		
		// startPos + count can overflow for very large counts. The result is then negative, the
		// loop never runs and the page comes back empty.
		int endIndex = startPos + count;
		for(int i = startPos;i < endIndex && i < fullResult.size();i++) {
			// The loop bound already stops at count entries. This check adds a second stop on the
			// number of entries collected.
			if(deltaResult.size() >= count) {
				break;
			}
			deltaResult.add(fullResult.get(i));
		}
		
		return(deltaResult);
	}
	
	/**
	 * Retrieve the complete process information for a given process stored in the ProcessArchive.
	 * @param processID The process identifier of the required
	 * @return The list of tokens representing the process token information
	 * @throws EpiBaseException Thrown in case of sever technical or even functional problems
	 */
	@Override
	public List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException {
		// Both the metadata lookup and the content load are keyed by the same process identifier
		// string.
		ArchiveRecord processInfo = processContentArchiver.loadProcessRecord(metaDataArchive.getArchiveInfo(processID.getProcessIdentifier()), processID.getProcessIdentifier()); 
		return(processInfo.getProcessToken());
	}
	
	/**
	 * Perform a check against the server lifecycle to decide, wether we should continue with the long time archive housekeeping or not.
	 * <p>
	 * If the server is goign to shutdown, we cannot guarantee, that our process is still valid. 
	 * @throws TechnicalException Thrown in case of any problem with the current server lifecycle and thus guarantee for cleanup operation. 
	 */
	public static void checkForShutdown() throws TechnicalException {
		// The false/true flag on TechnicalException is passed as given; this exception aborts the
		// rest of housekeeping.
		ServerLifecycle serverState = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
		
		if(serverState.isShutdownInProgress() || serverState.isStopped()) {
			throw new TechnicalException("Abort of housekeeping due to server shutdown",true);
		}
	}

	
	public void cleanupArchive(HouseKeepingStatistic mainStatisticsRecord,Duration cleanupDuration, final int limit) throws EpiBaseException {
		int limitvalue = limit;
		// Limits outside 100 to 50000 fall back to 500. For example, 50 or 60000 both become 500,
		// while 100 and 50000 are kept.
		if(limitvalue < 100 || limitvalue > 50000) {
			logger.log(Level.WARNING, "Limit for lta housekeeping is not in the allowed range of [100, 50000]. Using default of 500.");
			limitvalue = 500;
		}
		// Compute the cleanup delta statistics
		HouseKeepingStatistic context= mainStatisticsRecord.addChild("Compute delta statistics for deleted processes");
		
		// One base time is used for both the statistic computation and the delete, so both see the
		// same set of processes.
		long baseCleanupTime = System.currentTimeMillis();
		// The delta statistics must be computed before deletion, because afterwards the rows they
		// describe are gone.
		List<ScenarioStateInfo> cleanupDeltaStat = metaDataArchive.getProcessesToClearStatistic(baseCleanupTime,cleanupDuration);
		
		context.end(cleanupDeltaStat.size());
		
		// Remove process entries
		context= mainStatisticsRecord.addChild("Remove process instances from the LTA database");	
		
		int deletedCount = metaDataArchive.deleteProcessOlderThen(baseCleanupTime,cleanupDuration,limitvalue);

		context.end(deletedCount);
		
		if(deletedCount  > 0) {
			metaDataArchive.invalidateCaches();
		}
		
		// Now update the cache with the new statistic entries
		if(deletedCount > 0) {
			ArchiveOverviewHandler.getInstance().updateArchiveOverview(cleanupDeltaStat);
		}

		// Okay, now wait until the update is written
		long syncReferencePoint = ArchiveOverviewHandler.getInstance().getLastSyncPoint();
		
		// Shutdown is checked between stages; it throws and leaves the later stages for the next
		// run.
		checkForShutdown();
		
		if(deleteContent) {
		
			// Clean the file based store
			context= mainStatisticsRecord.addChild("Remove process log data from the LTA filesystem");	
			
			DirectoryHelper directoryHelper = new DirectoryHelper();
			
			// Only file content older than cleanupDuration under processArchive is removed, at
			// most limitvalue entries per run. The value 4 is passed as given.
			ArchiveFileFilter filter = new ArchiveFileFilter(cleanupDuration, processArchive, 4);

			int count = directoryHelper.clearDirectory(processArchive,filter,limitvalue);
			context.end(count);
			
		}
		checkForShutdown();
		context= mainStatisticsRecord.addChild("Remove messages from the LTA database");
		// Okay, now we check the messages to be deleted!
		int count= metaDataArchive.deleteMessageStoresOlderThen(cleanupDuration,limitvalue);
		context.end(count);
		
		checkForShutdown();
		
		if(deleteContent) {

			context= mainStatisticsRecord.addChild("Remove messages from the LTA file system");

			DirectoryHelper directoryHelper = new DirectoryHelper();
			
			ArchiveFileFilter filter = new ArchiveFileFilter(cleanupDuration, messageArchive, 4);
			
			count = directoryHelper.clearDirectory(messageArchive,filter,limitvalue);
			
			context.end(count);
		}
		
		// Handle all archived process instances and store them into the compressed data
		context= mainStatisticsRecord.addChild("Compressing process instance data into zip file");
		
		dbToFileCompressor.moveProcessDataFromDBToZipFiles(processZipDirectory);

		context.end();
		
		// Now compress the message list data
		context= mainStatisticsRecord.addChild("Compressing message list data into zip file");
		
		dbToFileCompressor.moveMessageListsFromDBToZipFiles(messageZipDirectory);

		context.end();

		// And now compress all messages of the message store
		context= mainStatisticsRecord.addChild("Compressing message data into zip file");
		
		dbToFileCompressor.moveMessagesFromDBToZipFiles(messageZipDirectory);

		context.end();

		
		// Kill from process store
		context= mainStatisticsRecord.addChild("Release of lta compressed process entries");
		// Compressed-file release uses compressLimit from configuration, not limitvalue. It is 0
		// when no "compress" element was configured.
		processCompressCleanup.freeCompressedFiles(cleanupDuration, compressLimit);
		context.end();

		// Kill from msg store
		context= mainStatisticsRecord.addChild("Release of lta compressed message entries");
		messageCompressCleanup.freeCompressedFiles(cleanupDuration, compressLimit);
		context.end();	
		
		// Wait until the fast artchiver finished the cached changes!
		ArchiveOverviewHandler.getInstance().waitForSynchronize(syncReferencePoint);
	}

	
	/* (non-Javadoc)
	 * @see emds.epi.decl.server.processengine.LongtimeArchive#getArchiveOverview()
	 */
	@Override
	public Map<String, ArchiveScenarioInfo> getArchiveOverview()
			throws EpiBaseException {
		return (metaDataArchive.getScenarioInfo());
	}
	/**
	 * Check, if the cleanup of the longtime archive should remove the contents from the archive folder.
	 * @return If true the cleanup of the longtime archive will afect the contents of the archive.
	 */
	@Override
	public boolean isAutomaticContentDeletion() {
		return deleteContent;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.processengine.LongtimeArchive#getAllBusinessKeyValues(java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException {
		return (metaDataArchive.getAllBusinessKeyValues(businessKey, value));
	}
	
	
	@Override
	public List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException {
		ProcessMonitoring processMonitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
		return(processMonitoring.getAllBusinessKeys(scenarioID));
	}

	public void releaseService() {
		metaDataArchive.shutdown();
	} 


	/**
	 * Check, if a long time archive is currently activated and should be used.
	 * 
	 * @return True, whenever the long time archive is activated.
	 */
	public boolean isLongtimeArchiveActive() {
		// This always returns true; this implementation has no inactive state.
		return true;
	}

	@Override
	public void rebuildProcessStatistic() throws EpiBaseException {

		final LockingService lockService = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
		
		Lock lockGlobalLTA = null;
		// Check for archiving state
		// We need to check AND lock them at the same time.. 
		Lock lockProgressLTA = null;
		
		try {
			// First lock the complete LTA archive, so to be sure that no other archiving is running..
			lockGlobalLTA= lockService.aquireLock("GLOBAL", "LTA", new Duration(20, TimeUnit.SECOND), true, true);
			// We need to lock the progresslock, so no other archiving can happen meanwhile.
			lockProgressLTA= lockService.aquireLock("GLOBAL", "LTA.ARCHIVE.IN.PROGESS", new Duration(20, TimeUnit.SECOND), true, true);
		
			metaDataArchive.rebuildProcessOverview();
			
		} finally {
			if(lockProgressLTA != null) {
				lockService.releaseLock(lockProgressLTA);
			}
			if(lockGlobalLTA != null) {
				lockService.releaseLock(lockGlobalLTA);
			}
		}
	}

	
	public void synchronizedPendingChanges() {
		
		// -1 is passed as the sync reference point, and the call waits on it.
		ArchiveOverviewHandler.getInstance().waitForSynchronize(-1);
		
	}
	
}
