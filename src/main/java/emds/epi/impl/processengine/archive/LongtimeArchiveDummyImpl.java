/*
 * Implements the long-time archive and configuration contracts without storing or reading
 * anything: every method either does nothing, echoes back the identifier it was given, or returns
 * a fixed empty, false or null value. No state is kept, so calls need no particular order and
 * every instance behaves the same. Callers must accept null from the token, state and business key
 * lookups, which return null rather than an empty collection.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.processengine.ArchiveScenarioInfo;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.util.Duration;
import emds.webservice.factory.ExportServiceMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Dummy Implementation of the Archive Interface
 * <p>
 * This class is a dummy for the LongTimeArchive Interface,
 * there are no operations in here
 * 
 */
public class LongtimeArchiveDummyImpl implements LongtimeArchive, ConfigurableObject {
	/**
	 * Configuration is accepted and ignored, so any element leaves the object unchanged.
	 */
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {		
	}	
	
	public void archiveProcessData(String localIdentifier) throws EpiBaseException {
	}
		
	/**
	 * Hands back the same identifier it received, so the message keeps its existing ID as its
	 * archive ID.
	 */
	public String archiveMessage(String messageIdentifier) throws EpiBaseException 
	{	
	    return messageIdentifier;
	}
		
	/**
	 * Returns the message's own ID; a null message fails here with a NullPointerException.
	 */
	@Override
	public String archiveMessage(Message message) throws EpiBaseException 
	{	
	    return message.getMessageID();
	}

	/**
	 * Returns a freshly constructed result with LazyMonitorProcessData's default count and data;
	 * the filters, size and start are not consulted.
	 */
	@Override 
	public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size, int start)  throws EpiBaseException {
		return new LazyMonitorProcessData();
	}
	
	/**
	 * The annotation names the exported parameters in signature order; the method itself returns
	 * null for any page.
	 */
	@ExportServiceMethod(parameterNames = "processID,startPos,count")
	public List<ProcessTokenInfo> getProcessTokenInfoPaged(ProcessIdentifier processID, int startPos, int count) throws EpiBaseException
	{
		return null;
	}
	

	@Override
    public List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException {
		return null;
	}
		
	public void cleanupArchive(HouseKeepingStatistic mainStatisticsRecord, Duration duration, int limit) {
	}

	/**
	 * A new empty map is built on each call, so changes a caller makes to it never show up in
	 * later results.
	 */
	@Override 
	public Map<String, ArchiveScenarioInfo> getArchiveOverview() throws EpiBaseException {
		return new HashMap<String, ArchiveScenarioInfo>();
	}

	/**
	 * Reports that this archive does no automatic content deletion.
	 */
	@Override 
	public boolean isAutomaticContentDeletion() {
		return false;
	}	

	@Override 
	public ProcessRuntimeState getProcessRuntimeState(ProcessIdentifier processID) throws EpiBaseException {
		return null;
	}	

	/**
	 * End of Service Notification
	 */
	public void releaseService() {
	}

	@Override
	public List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException {
		return null;
	}

	@Override
	public List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException {
		return null;
	}

	public QName archiveAnonymousMessageList(QName messageListId) throws EpiBaseException {
		return null;
	}

    @Override
    public MessageList importAnonymousMessageList(QName messageListId) throws EpiBaseException {
        return null;
    }

	/**
	 * Reports the archive as inactive on every call.
	 */
	public boolean isLongtimeArchiveActive() {
		
		return false;
	}

	@Override
	public void rebuildProcessStatistic() {
		
	}

    public void synchronizedPendingChanges()
    {
        
    }


}
