package emds.epi.impl.processengine.archive;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.DataFilter;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessHelper;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventFilter;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PagedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that query the database
 */
public class DatabaseArchiveQueryManager {
	/**
	 * Maps filter field names to columns; addLazyDataFilterRestrictions rejects any field missing
	 * from this map.
	 */
	private Map<String, String> filterToCol = new HashMap<String, String>();
	private Map<String, String> orderToCol = new HashMap<String, String>();
	/**
	 * Keyed by the count query plus its bindings; every access is synchronized on this map because
	 * getCountForFilter may fill it from another thread.
	 */
	private Map<String, CachedQueryResult> countCache = new HashMap<String, CachedQueryResult>();
	
	public DatabaseArchiveQueryManager() {
		// build mapping between field names and database columns
		this.filterToCol.put("processID", "PRS_PROCESS_ID");
		this.filterToCol.put("processName", "PRS_PROCESS_MODEL");
		this.filterToCol.put("businessKey", "PRS_BUSINESS_KEY");
		// The mapped value is the literal text "null", so a targetNode filter produces the clause
		// "null = ?" or "null like ?".
		this.filterToCol.put("targetNode", "null");
		
		this.orderToCol.put("processState", "PRS_STATE");
		this.orderToCol.put("processID", "PRS_PROCESS_ID");
		this.orderToCol.put("processName", "PRS_PROCESS_MODEL");
		this.orderToCol.put("businessKey", "PRS_BUSINESS_KEY");
		this.orderToCol.put("startTime", "PRS_START_TIME");
		this.orderToCol.put("endTime", "PRS_END_TIME");
		this.orderToCol.put("duration", "PRS_DURATION");
		this.orderToCol.put("scenarioName", "PRS_SCENARIO_ID");
	}

	private static String SQL_SELECT_BASE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_SELECT_BASE");
	private static String SQL_SELECT_BASE_COUNT = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_SELECT_BASE_COUNT");
	
	private static String SQL_GET_BUSINESSKEYVALUES = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_GET_BUSINESSKEYVALUES");
	private static String SQL_GET_ALL_BUSINESSKEYS = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_GET_ALL_BUSINESSKEYS");
	private static String SQL_GET_BUSINESSKEYS = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_GET_BUSINESSKEYS");

	/**
	 * Build the query to be executed
	 * @param filterObject filter to be used for data retrieval
	 * @param dataFilter filter for the sql to be executed
	 * @param binding bindings to be set
	 * @param wantCountOnly true if the building is only for a quantity query
	 * @return the query as a string
	 * @throws TechnicalException
	 */
	private String buildQuery(ProcessFilter filterObject, LazyDataFilter dataFilter, List<Object> binding, boolean wantCountOnly)
			throws TechnicalException {
		// The count variant gets neither an order by clause nor a sort check, so an unknown sort
		// field only fails for the data query.
		StringBuffer result = new StringBuffer((wantCountOnly ? SQL_SELECT_BASE_COUNT : SQL_SELECT_BASE));
		
		String filter = this.buildSearchQuery(filterObject, dataFilter, binding);
		if (filter != null && filter.length() > 0) {
			result.append(" where ");
			// buildSearchQuery returns every clause with a leading " and"; dropping the first four
			// characters removes that " and" so the where clause starts directly with the first
			// condition.
			result.append(filter.substring(4));
		}
		if (!wantCountOnly) {
			if (dataFilter != null && dataFilter.getSortCriteria() != null) {
				result.append(" order by ");
				// Sort keys are only taken from orderToCol and never copied from the caller, so an
				// unknown sort field fails here instead of reaching the SQL text.
				if (this.orderToCol.get(dataFilter.getSortCriteria()) == null) 
					throw new TechnicalException(
							LocalizedStringRepository.get("exception.filter_for_field_{0}_is_not_applicable.",
									new Object[] { dataFilter.getSortCriteria() }),
							false);
				result.append(this.orderToCol.get(dataFilter.getSortCriteria()));
				result.append(dataFilter.isAscending() ? " asc" : " desc");
			} else
				result.append(" order by PRS_PROCESS_ID ");
		}
		return result.toString();
	}
	
	/**
	 * Reset the cache for db results
	 */
	public void invalidateCaches () {
		synchronized (this.countCache) {
			this.countCache.clear();
		}
	}

	/**
	 * Retrieve the cached result count for a query
	 * @param filterObject parsed filter object
	 * @param dataFilter filter to be used in the query
	 * @return cached result count, or -1 if no valid cache entry exists
	 * @throws TechnicalException if the query cannot be built
	 */
	public int checkCacheForFilter(ProcessFilter filterObject, LazyDataFilter dataFilter) throws TechnicalException {
		List<Object> bindingsCount = new ArrayList<Object> ();
		String countQuery = null;
		countQuery = this.buildQuery(filterObject, dataFilter, bindingsCount, true);
		synchronized (this.countCache) {
			// The key has to be built from the query and the bindings exactly as in
			// getCountForFilter, otherwise lookups never hit the entries stored there.
			String cacheQuery = CachedQueryResult.buildCacheHandlerFromQuery(countQuery, bindingsCount);
			CachedQueryResult cache = this.countCache.get(cacheQuery);
			// An entry that exists but is no longer valid is treated like a miss, so the caller
			// gets -1 and has to query again.
			if (cache != null && cache.isValid()) {
				return cache.getResult();
			} else return -1;
		}
	}
	
	/**
	 * Execute a database query to retrieve the result count for a query
	 * @param filterObject parsed filter object
	 * @param dataFilter filter to be used in the query
	 * @return result count, or -1 if the query returned no row
	 * @throws EpiBaseException if the query fails
	 */
	public int getCountForFilter(ProcessFilter filterObject, LazyDataFilter dataFilter) throws EpiBaseException {
		RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService",
				RuntimeDatabaseService.class);

		Connection connection = null;
		ResultSet resSetCount = null;
		PreparedStatement statementCount = null;
		int pos;
		List <Object> bindingsCount = new ArrayList <Object> ();
		String countQuery = null;
		String cacheQuery = null;
		try {
			connection = service.getConnection("archive");
			countQuery = this.buildQuery(filterObject, dataFilter, bindingsCount, true);
			cacheQuery = CachedQueryResult.buildCacheHandlerFromQuery(countQuery, bindingsCount);
			// execute query for count
			statementCount = connection.prepareStatement(countQuery);
			pos = 1;
			for (Object bind : bindingsCount)
				statementCount.setObject(pos++, bind);
			resSetCount = statementCount.executeQuery();
			int result = -1;
			// An empty result set returns -1 and caches nothing, so the next call queries the
			// database again.
			if (!resSetCount.next()) return result;
			result = resSetCount.getInt(1);
			synchronized (this.countCache) {
				// Only the put is synchronized; the database call itself runs outside the lock, so
				// two callers can run the same count at once and the later result wins.
				this.countCache.put(cacheQuery, new CachedQueryResult(result));
			}
			return result;
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.failed_to_prepare_archive_query"), sql, true);
		} finally {
			ResourceHelper.close(resSetCount);
			ResourceHelper.close(statementCount);
			service.releaseConnection(connection);
		}


	}


	/**
	 * Retrieve archive process information with the specified filter criteria
	 * 
	 * @param filterObject filter to be applied for the search
	 * @param dataFilter filter for the resultset
	 * @param size maximal count of data to be retrieved
	 * @param start start position in the result
	 * @return retrieved list of processes corresponding to the selection
	 * @throws TechnicalException 
	 * 
	 */
	public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size,
			int start) throws EpiBaseException {
		RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService",
				RuntimeDatabaseService.class);
		
		Connection connection = null;
		ResultSet resSet = null;
		PagedStatement statement = null;
		List <Object> bindings = new ArrayList <Object> ();
		int pos = 1;
		List<MonitorProcessInfo> result = new ArrayList<MonitorProcessInfo>();
		String query = null;
		if (filterObject == null)  {
			LazyMonitorProcessData lazyResult = new LazyMonitorProcessData();
			lazyResult.setCount(0);
			lazyResult.setData(result);
			return lazyResult;
		}
		try {
			// the total count is determined in parallel
			ThreadedQueryExecution threadedExecutor = ThreadedQueryExecution.startExecution(this, filterObject, dataFilter);
			connection = service.getConnection("archive");
			query = this.buildQuery(filterObject, dataFilter, bindings, false);
			statement = new PagedStatement(connection, query, start, size);
			for (Object bind : bindings)
				statement.setObject(pos++, bind);
			resSet = statement.executeQuery();
			// The fetch size is set to the page size so one round trip can hold a full page.
			resSet.setFetchSize(size);
			if (resSet.next()) {
				// the cursor is initially before the first record, move to it
				while (!resSet.isAfterLast() && result.size() < size) {
					MonitorProcessInfo record = new MonitorProcessInfo();
					record.setProcessID(ProcessHelper.createProcessIdentifier(resSet.getString(1)));
					record.setProcessModelID(resSet.getString(2));
					Timestamp startTime = resSet.getTimestamp(3);
					Timestamp endTime = resSet.getTimestamp(4);
					record.setStartTime(startTime);
					record.setEndTime(endTime);
					record.setProcessState(resSet.getInt(5));
					record.setBusinessKey(resSet.getString(6));
					record.setScenarioID(BaseNodeData.createScenarioIdentifier(resSet.getString(7)));
					record.setRootToken(resSet.getString(8));
					record.setProcessName(resSet.getString(9));
					record.setVersionTag(resSet.getString(10));
					record.setCreateTime(resSet.getTimestamp(11));
					long seconds = resSet.getLong(12);
					// getLong returns 0 for SQL NULL, so the column is checked again with
					// getObject; a null duration stays unset. Seconds become milliseconds, for
					// example 90 becomes 90000.
					if (resSet.getObject(12) != null)
						record.setDuration(seconds * 1000);
					result.add(record);
					resSet.next();
				}
			}
			LazyMonitorProcessData lazyResult = new LazyMonitorProcessData();
			// Integer.MAX_VALUE is only a placeholder and is replaced by the real count two lines
			// later.
			lazyResult.setCount(Integer.MAX_VALUE);
			lazyResult.setData(result);
			lazyResult.setCount(threadedExecutor.waitAndGetResult());
			return lazyResult;
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.failed_to_prepare_archive_query"), sql, true);
		} finally {
			// release...
			ResourceHelper.close(resSet);

			ResourceHelper.close(statement);
			service.releaseConnection(connection);
		}
	}

	/**
	 * Build the LazyFilter Restrictions
	 * @param result StringBuffer to be extended
	 * @param filter Filter to be checked
	 * @param bindings Bindings to be filled
	 * @throws TechnicalException
	 */
	private void addLazyDataFilterRestrictions(StringBuffer result, LazyDataFilter filter, List <Object> bindings)
			throws TechnicalException {
		// if no filter, nothing to do...
		if (filter == null)
			return;
		List<DataFilter> dataFilters = filter.getFilters();
		// if no filter, nothing to do...
		if (dataFilters == null || dataFilters.isEmpty())
			return;
		// add all specified filter...
		for (DataFilter fil : dataFilters) {
			if (this.filterToCol.get(fil.getField()) == null)
				throw new TechnicalException(
						LocalizedStringRepository.get("exception.filter_for_field_{0}_is_not_applicable.", 
								new Object [] {fil.getField()}),
								false);
			// every sub-clause starts with AND, as the caller expects
			result.append(" and ");
			// field name
			result.append(this.filterToCol.get(fil.getField()));
			// comparison
			if (fil.getCriteria() == 0)
				result.append(" = ");
			else
				result.append(" like ");
			// value as parameter
			result.append("?");
			// Each bound value is added in the same order as its "?" in the text; the two must
			// stay in step, because the statement binds them by position.
			bindings.add(fil.getValue());
		}
	}

	/**
	 * Build the search condition according to the selection criteria. The ProcessFilter object takes
	 * precedence here.
	 * 
	 * @param processFilter the selection criteria specified by the arguments of the selection
	 * @param lazyFilter the filter information
	 * @param bindings the bindings to add parameters 
	 * @return search criteria for the archive. Starts with " and" if not empty!
	 */
	private String buildSearchQuery(ProcessFilter processFilter, LazyDataFilter lazyFilter, List<Object> bindings)
			throws TechnicalException {
		StringBuffer filter = new StringBuffer();
		if (processFilter == null)
			return "";				
		if (processFilter.isRunning() || processFilter.isSuccessfull() || processFilter.isAborted()
				|| processFilter.isWarning() || processFilter.isPaused()) {
			// Any state flag, including paused alone, opens this clause.
			filter.append(" and PRS_STATE in( ");
			if (processFilter.isRunning()) {
				filter.append("18,");
			}
			if (processFilter.isWarning()) {
				filter.append("10,");				
			}
			if (processFilter.isSuccessfull()) {
				filter.append("3,");				
			}
			if (processFilter.isAborted()) {
				filter.append("9,");				
			}
			if (processFilter.isPaused()) {
				filter.append("2,");
			}
			// Removes the trailing comma left by the last state that was added.
			filter.setLength(filter.length() - 1);
			filter.append(")");
		}
		if (processFilter.getEventFilter() != null) {
			// there is an element filter for a throwing/catching event
			BusinessEventFilter busEventFilter = processFilter.getEventFilter();
			filter.append(" and PRS_PROCESS_ID in ( select LPB_PROCESSID from ORC_LTA_PROCESS_BUS_EVENT where ");
			if (busEventFilter.isThrowing())
				filter.append("LPB_THROWING <> 0 ");
			else
				filter.append("LPB_THROWING = 0 ");
			if (busEventFilter.getExternalElement() != null) {
				filter.append(" and LPB_EXTERNAL_ELEMENT = ?");
				bindings.add(busEventFilter.getExternalElement());
			}
			if (busEventFilter.getGroup() != null) {
				filter.append(" and LPB_GROUP = ?");
				bindings.add(busEventFilter.getGroup());
			}
			if (busEventFilter.getType() != null) {
				filter.append(" and LPB_ELEMENT_TYPE = ?");
				bindings.add(busEventFilter.getType());
			}
			filter.append(")");
		}

		// process business keys
		List<BusinessKeyEntry> bks = processFilter.getBusinessKeys();
		if (bks != null) {
			StringBuffer bukey = new StringBuffer();
			boolean isFirst = true;
			for (BusinessKeyEntry entry : bks) {
				String bkName = entry.getKeyName();
				// An entry without a key name adds no clause and no operator.
				if (bkName != null && bkName.length() > 0) {
					if (!isFirst)
						bukey.append(" " + entry.getAssignment() + " ");
					isFirst = false;
					bukey.append(
							"PRS_PROCESS_ID in (select PEK_PROCESS_ID from ORC_LTA_PROCESS_EXT_BSNS_KEYS bk2 where");
					// "*" is accepted as a wildcard and turned into the SQL "%"; like is used only
					// when a wildcard is present.
					bkName = bkName.replace("*", "%");
					bukey.append(" bk2.PEK_BUSINESS_KEY_NAME");
					if (bkName.contains("%"))
						bukey.append(" like ? ");
					else
						bukey.append(" = ?");
					bindings.add(bkName);
					String bkVal = entry.getKeyValue();
					if ((bkVal != null) && bkVal.length() > 0) {
						bkVal = bkVal.replace("*", "%");
						if (bkVal.contains("%"))
							bukey.append(" and bk2.PEK_BUSINESS_KEY like ? ");
						else
							bukey.append(" and bk2.PEK_BUSINESS_KEY = ? ");
						bindings.add(bkVal);
					}
					bukey.append(" ) ");
				}
			}
			// add business keys if any are set..
			if (bukey.toString().trim().length() > 0) {
				filter.append(" and ( ");
				filter.append(bukey);
				filter.append(" )");
			}
		}

		if (processFilter.getFromDate() != null) {
			filter.append(" and PRS_START_TIME >= ?");
			bindings.add(new Timestamp(processFilter.getFromDate().getTime()));
		}

		if (processFilter.getToDate() != null) {
			filter.append(" and PRS_START_TIME <= ?");
			bindings.add(new Timestamp(processFilter.getToDate().getTime()));
		}

		if (processFilter.getProcessScenario() != null) {
			filter.append(" and PRS_SCENARIO_ID = ?");
			bindings.add(processFilter.getProcessScenario().getScenario());
		}

		if (processFilter.getProcessModells() != null && processFilter.getProcessModells().size() > 0) {
			filter.append(" and PRS_MODELL_ID in ( ");
			for (int i = 0; i < processFilter.getProcessModells().size(); i++) {
				filter.append("?, ");
				bindings.add(processFilter.getProcessModells().get(i));
			}
			// Removes the trailing ", " after the last placeholder, for example "in ( ?, ?, "
			// becomes "in ( ?, ?".
			filter.setLength(filter.length() - 2);
			filter.append(")");
		}

		// Lazy filter clauses come last, so their bindings follow all ProcessFilter bindings.
		this.addLazyDataFilterRestrictions(filter, lazyFilter, bindings);

		return filter.toString();
	}

	/**
	 * retrieve all available business key values for a combination of business key and search value.
	 * This is a HELPER method for the UI and might not return ALL values!
	 * 
	 * @param businessKey the name of the business key
	 * @param value the business key value
	 * @return list of available values for the key
	 */
	public List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException {
		SecurityContext.checkUserPermission("MonitorProcess");

		// At most 20 values are returned; the loop stops early and the remaining rows are not
		// read.
		int count = 20;
		RuntimeContextHandle contextHandle = (RuntimeContext.createContext("archive", true));
		Connection connection = null;
		ResultSet resSet = null;
		PreparedStatement statement = null;
		List <String> result = null;
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
					Connection.class);
			statement = connection.prepareStatement(SQL_GET_BUSINESSKEYVALUES, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			statement.setString(1, businessKey);
			String searchCriteria = value == null ? "" : value;
			// The value is always used as a prefix search: null becomes "%", and "ab" becomes
			// "ab%".
			if (!searchCriteria.endsWith("%"))
				searchCriteria += "%";
			statement.setString(2, searchCriteria);
			resSet = statement.executeQuery();
			result = new ArrayList <String> ();
			while (resSet.next() && result.size() < count) {
				result.add(resSet.getString(1));
			}
			// The context is committed even for reads and rolled back on any exception, so that
			// the context handle is ended the same way in both cases.
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			throw new TechnicalException(e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			contextHandle.close();
		}

	}


	/**
	 * retrieve all available business keys for the archive
	 * 
	 * @param scenarioID the scenario identifier to restrict the business keys. If null, all business keys
	 * are returned
	 * @return list of available business keys within the specified scenario
	 */
	public List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException {
		SecurityContext.checkUserPermission("MonitorProcess");

		RuntimeContextHandle contextHandle = (RuntimeContext.createContext("archive", true));
		Connection connection = null;
		ResultSet resSet = null;
		PreparedStatement statement = null;
		List <String> result = null;
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
					Connection.class);
			// Without a scenario the statement has no parameter, so setString runs only on the
			// scenario query.
			if (scenarioID == null) {
				statement = connection.prepareStatement(SQL_GET_ALL_BUSINESSKEYS);
			} else {
				statement = connection.prepareStatement(SQL_GET_BUSINESSKEYS);
				statement.setString(1, scenarioID.getScenario());
			}
			resSet = statement.executeQuery();
			result = new ArrayList <String> ();
			while (resSet.next()) {
				result.add(resSet.getString(1));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			throw new TechnicalException(e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			contextHandle.close();
		}

	}



}
