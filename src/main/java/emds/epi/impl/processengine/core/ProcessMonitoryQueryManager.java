/*
 * Builds and runs paged monitoring queries over process records, turning a ProcessFilter and an
 * optional LazyDataFilter into a WHERE clause with positional binds. buildSearchQuery assembles
 * the conditions and fills a binding list in placeholder order. buildQuery wraps the result with a
 * select or count base statement and, for data queries, an ORDER BY. getProcessInfosLazy starts
 * ThreadedQueryExecution to run getCountForFilter on its own "monitor" connection while it reads
 * one page of rows, then joins that thread to fill in the total. Field and sort names reach the
 * SQL text only through the two fixed name-to-column maps.
 */
package emds.epi.impl.processengine.core;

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
import emds.epi.impl.baseservice.BaseNodeData;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A query manage class fur running dedicated process queries.
 * 
 */
public class ProcessMonitoryQueryManager
{

	/**
	 * Holds a filter mapping from predefined strings to orc field names
	 */
	private Map<String, String> filterToCol;

	/**
	 * Holds a sorting mapping from predefined strings to orc field names
	 */
	private Map<String, String> orderToCol;

	public ProcessMonitoryQueryManager()
	{
		super();

		// The keys are the only field names accepted; any other filter or sort name raises
		// TechnicalException.
		filterToCol = new HashMap<String, String>();
		orderToCol = new HashMap<String, String>();

		filterToCol.put("processID", "PRS_PROCESS_ID");
		filterToCol.put("processName", "PRS_PROCESS_MODEL");
		filterToCol.put("businessKey", "PRS_BUSINESS_KEY");
		filterToCol.put("targetNode", "PRS_NODE");

		orderToCol.put("processState", "PRS_STATE");
		orderToCol.put("processID", "PRS_PROCESS_ID");
		orderToCol.put("processName", "PRS_PROCESS_MODEL");
		orderToCol.put("businessKey", "PRS_BUSINESS_KEY");
		orderToCol.put("startTime", "PRS_START_TIME");
		orderToCol.put("endTime", "PRS_END_TIME");
		orderToCol.put("duration", "PRS_DURATION");
		orderToCol.put("scenarioName", "PRS_SCENARIO_ID");
		orderToCol.put("targetNode", "PRS_NODE");
	}

	private static String SQL_SELECT_BASE = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_SELECT_BASE");

	private static String SQL_SELECT_BASE_COUNT = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_SELECT_BASE_COUNT");

	/**
	 * Runs one count query on its own thread. count and countExcept are written in run and read
	 * only after join in waitAndGetResult, and the join makes those writes visible to the caller.
	 */
	public static class ThreadedQueryExecution extends Thread
	{
		private ProcessMonitoryQueryManager queryManager;

		private ProcessFilter filterObject;
		private LazyDataFilter dataFilter;

		private int count;
		private EpiBaseException countExcept;

		private ThreadedQueryExecution(ProcessMonitoryQueryManager queryManager, ProcessFilter filterObject,
				LazyDataFilter dataFilter)
		{
			this.queryManager = queryManager;
			this.filterObject = filterObject;
			this.dataFilter = dataFilter;
		}

		public static ThreadedQueryExecution startExecution(ProcessMonitoryQueryManager queryManager,
				ProcessFilter filterObject, LazyDataFilter dataFilter) throws TechnicalException
		{
			ThreadedQueryExecution executor;

			executor = new ThreadedQueryExecution(queryManager, filterObject, dataFilter);
			executor.start();

			return executor;
		}

		public int waitAndGetResult() throws EpiBaseException
		{
			try
			{
				this.join();
			}
			catch (InterruptedException e)
			{
			}

			// A captured EpiBaseException is rethrown in the waiting thread, so a failed count
			// fails the whole page request.
			if (this.countExcept != null)
			{
				throw this.countExcept;
			}

			return this.count;
		}

		@Override
		public void run()
		{
			try
			{
				// getCountForFilter takes its own connection, so the count does not share the data
				// query's connection.
				this.count = queryManager.getCountForFilter(this.filterObject, this.dataFilter);
			}
			catch (EpiBaseException e)
			{
				this.countExcept = e;
			}
		}

	}

	/**
	 * Method to build the given query based on a search object.
	 * 
	 * @param filterObject
	 * @throws TechnicalException
	 */
	private String buildQuery(ProcessFilter filterObject, LazyDataFilter dataFilter, List<Object> binding,
			boolean wantCountOnly) throws TechnicalException
	{
		StringBuffer result;

		// The filter is appended directly after the repository base statement, so both base
		// statements must end where a WHERE clause can follow.
		result = new StringBuffer(wantCountOnly ? SQL_SELECT_BASE_COUNT : SQL_SELECT_BASE);

		String filter = this.buildSearchQuery(filterObject, dataFilter, binding);

		// buildSearchQuery always starts with "PRS_DELETED = 0", so in practice the WHERE clause
		// is always appended.
		if (filter != null && filter.length() > 0)
		{
			result.append(" where ");
			result.append(filter);
		}

		// Count queries get no ORDER BY, since ordering does not change a count.
		if (!wantCountOnly)
		{
			if (dataFilter != null && dataFilter.getSortCriteria() != null)
			{
				result.append(" order by ");

				// The sort key must be one of the orderToCol keys. For example, "duration" with
				// ascending false becomes "order by PRS_DURATION desc".
				if (this.orderToCol.get(dataFilter.getSortCriteria()) == null)
				{
					throw new TechnicalException(LocalizedStringRepository.get(
							"exception.filter_for_field_{0}_is_not_applicable.",
							new Object[] { dataFilter.getSortCriteria() }), false);

				}
				result.append(this.orderToCol.get(dataFilter.getSortCriteria()));

				result.append(dataFilter.isAscending() ? " asc" : " desc");

			}
			else
			{
				// Order to provide a cursor placement
				result.append(" order by PRS_PROCESS_ID ");
			}
		}
		return result.toString();
	}

	/**
	 * Method to get the number of processes matching the given filters.
	 * 
	 * @throws EpiBaseException
	 */
	public int getCountForFilter(ProcessFilter filterObject, LazyDataFilter dataFilter) throws EpiBaseException
	{

		RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance(
				"DatabaseService", RuntimeDatabaseService.class);

		Connection connection = null;

		ResultSet resSetCount = null;
		PreparedStatement statementCount = null;

		List<Object> bindingsCount = new ArrayList<Object>();

		String countQuery = null;
		int pos = -1;

		try
		{

			// Each call takes and releases its own "monitor" connection, which lets the count
			// thread run alongside getProcessInfosLazy.
			connection = service.getConnection("monitor");

			countQuery = this.buildQuery(filterObject, dataFilter, bindingsCount, true);

			statementCount = connection.prepareStatement(countQuery);

			pos = 1;

			// Bindings are set in list order, which matches the order in which buildSearchQuery
			// appended the placeholders.
			for (Object value : bindingsCount)
			{
				statementCount.setObject(pos++, value);
			}

			resSetCount = statementCount.executeQuery();
			if (!resSetCount.next())
			{
				// A query returning no row yields -1, distinct from a count of 0.
				return -1;
			}

			return resSetCount.getInt(1);
		}
		catch (SQLException sql)
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_prepare_archive_query"),
					sql, true);
		}
		finally
		{
			ResourceHelper.close(resSetCount);

			ResourceHelper.close(statementCount);

			service.releaseConnection(connection);
		}
	}

	/**
	 * Gets lazy process infos from the database.
	 * 
	 * @throws EpiBaseException
	 */
	public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size,
			int start) throws EpiBaseException
	{
		RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance(
				"DatabaseService", RuntimeDatabaseService.class);

		Connection connection = null;

		ResultSet resSet = null;
		PagedStatement statement = null;

		List<Object> bindings = new ArrayList<Object>();

		int pos = 1;

		MonitorProcessInfo record = null;
		List<MonitorProcessInfo> result = new ArrayList<MonitorProcessInfo>();

		String query = null;
		long seconds;

		Timestamp start_t;
		Timestamp end_t;

		LazyMonitorProcessData lazyResult;

		// A null filter returns an empty page with count 0 without touching the database or
		// starting the count thread.
		if (filterObject == null)
		{
			lazyResult = new LazyMonitorProcessData();

			lazyResult.setCount(0);
			lazyResult.setData(result);

			return lazyResult;
		}

		ThreadedQueryExecution threadedExecutor;

		try
		{
			// query for the count to execute in other thread

			threadedExecutor = ThreadedQueryExecution.startExecution(this, filterObject, dataFilter);

			// The count thread was started before this connection is taken, so the two queries run
			// at the same time.
			connection = service.getConnection("monitor");

			// query for the data
			query = this.buildQuery(filterObject, dataFilter, bindings, false);

			// PagedStatement receives start and size so that only one page of rows is read.
			statement = new PagedStatement(connection, query, start, size);

			pos = 1;

			for (Object value : bindings)
			{
				statement.setObject(pos++, value);
			}

			resSet = statement.executeQuery();
			resSet.setFetchSize(size);

			// The first next positions the cursor on the first row. The loop then reads at most
			// size rows, advancing at the end of each pass, and stops once the cursor passes the
			// last row.
			if (resSet.next())
			{
				while (!resSet.isAfterLast() && result.size() < size)
				{
					record = new MonitorProcessInfo();

					// Columns are read by position 1 to 13, so the SQL_SELECT_BASE select list
					// must keep this order.
					record.setProcessID(ProcessHelper.createProcessIdentifier(resSet.getString(1)));
					record.setProcessModelID(resSet.getString(2));

					start_t = resSet.getTimestamp(3);
					end_t = resSet.getTimestamp(4);

					record.setStartTime(start_t);
					record.setEndTime(end_t);
					record.setProcessState(resSet.getInt(5));

					record.setBusinessKey(resSet.getString(6));

					record.setScenarioID(BaseNodeData.createScenarioIdentifier(resSet.getString(7)));

					record.setRootToken(resSet.getString(8));

					record.setProcessName(resSet.getString(9));
					record.setVersionTag(resSet.getString(10));

					record.setCreateTime(resSet.getTimestamp(11));
					record.setTargetNode(resSet.getString(12));

					// getLong returns 0 for SQL NULL, so getObject is what separates an unfinished
					// process from a zero duration. The value is converted from seconds to
					// milliseconds, so 90 becomes 90000.
					seconds = resSet.getLong(13);

					// Null secods here means, that the process is not ended.
					if (resSet.getObject(13) != null)
					{
						record.setDuration(seconds * 1000);
					}

					result.add(record);

					resSet.next();
				}

			}

			lazyResult = new LazyMonitorProcessData();

			lazyResult.setCount(Integer.MAX_VALUE);
			lazyResult.setData(result);

			// Blocks until the count thread finishes and replaces the count; a count failure is
			// thrown from here.
			lazyResult.setCount(threadedExecutor.waitAndGetResult());
			return lazyResult;
		}
		catch (SQLException sql)
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_prepare_archive_query"),
					sql, true);
		}
		finally
		{
			ResourceHelper.close(resSet);

			ResourceHelper.close(statement);

			// Only this method's connection is released here; the count thread releases its own in
			// getCountForFilter.
			service.releaseConnection(connection);
		}
	}

	/**
	 * Appends the restrictions of the lazy data filter to the query and
	 * collects their bind values.
	 */
	private void addLazyDataFilterRestrictions(StringBuffer result, LazyDataFilter filter, List<Object> bindings)
			throws TechnicalException
	{
		// A null filter or an empty filter list adds no restriction and no binding.
		if (filter == null)
		{
			return;
		}

		List<DataFilter> dataFilters = filter.getFilters();

		if (dataFilters == null || dataFilters.isEmpty())
		{
			return;
		}

		String value;

		for (DataFilter fil : dataFilters)
		{
			if (this.filterToCol.get(fil.getField()) == null)
			{
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.filter_for_field_{0}_is_not_applicable.", new Object[] { fil.getField() }), false);
			}

			value = fil.getValue();

			// The buffer passed in by buildSearchQuery is never empty, so each restriction is
			// joined with " and ".
			if (result.length() > 0)
			{
				result.append(" and ");
			}

			result.append(this.filterToCol.get(fil.getField()));

			// criteria 0 means an exact match
			if (fil.getCriteria() == 0)
			{
				result.append(" = ");
			}
			else
			{
				// Any other criteria value uses LIKE with * replaced by %, so "ord*" binds "ord%".
				// The value must not be null here, because replace is called on it.
				result.append(" like ");

				value = value.replace("*", "%");
			}

			result.append("?");

			bindings.add(value);
		}
	}

	/**
	 * Returns the logical operator that combines business key restrictions.
	 */
	private static String toAssignmentOperator(Object assignment) throws TechnicalException
	{
		// String.valueOf turns a null assignment into "null", which fails the check below.
		String operator = String.valueOf(assignment).trim();

		// Accepts and, or, and not, or or not in any letter case, with any whitespace before not.
		// For example, " OR NOT " is trimmed and returned as "OR NOT"; anything else throws.
		if (operator.matches("(?i)(and|or)(\\s+not)?"))
		{
			return operator;
		}

		throw new TechnicalException(LocalizedStringRepository.get(
				"exception.filter_for_field_{0}_is_not_applicable.", new Object[] { operator }), false);
	}

	/**
	 * Builds the search query for a search object.
	 * 
	 * @param processFilter
	 *            The process filter to build the query from
	 * @param lazyFilter
	 * @throws TechnicalException
	 */
	private String buildSearchQuery(ProcessFilter processFilter, LazyDataFilter lazyFilter, List<Object> bindings)
			throws TechnicalException
	{
		StringBuffer filter = new StringBuffer();
		// Deleted rows are excluded from every query, and this non-empty start lets every later
		// condition begin with " and ".
		filter.append("PRS_DELETED = 0");

		if (processFilter == null)
		{
			return filter.toString();
		}

		// Each set flag adds its state code to one IN list. For example, running plus aborted
		// gives "PRS_STATE in( 18,9)" once the trailing comma is cut.
		if (processFilter.isRunning() || processFilter.isSuccessfull() || processFilter.isAborted()
				|| processFilter.isWarning() || processFilter.isPaused())
		{
			filter.append(" and PRS_STATE in( ");

			if (processFilter.isRunning())
			{
				filter.append("18,");
			}
			if (processFilter.isWarning())
			{
				filter.append("10,");
			}
			if (processFilter.isSuccessfull())
			{
				filter.append("3,");
			}
			if (processFilter.isAborted())
			{
				filter.append("9,");
			}
			if (processFilter.isPaused())
			{
				filter.append("2,");
			}

			// Removes the final comma; at least one code was appended, because the outer check
			// requires a set flag.
			filter.setLength(filter.length() - 1);

			filter.append(")");
		}

		if (processFilter.getEventFilter() != null)
		{
			BusinessEventFilter busEventFilter = processFilter.getEventFilter();

			// Restricts the result to processes with a matching business-event row. The throwing
			// flag selects nonzero or zero PBE_THROWING, and each non-null element, group or type
			// adds an equality bind.
			filter.append(" and PRS_PROCESS_ID in ");
			filter.append("( select PBE_PROCESSID from ORC_PROCESS_BUS_EVENT where ");

			if (busEventFilter.isThrowing())
			{
				filter.append("PBE_THROWING <> 0 ");
			}
			else
			{
				filter.append("PBE_THROWING = 0 ");
			}

			if (busEventFilter.getExternalElement() != null)
			{
				filter.append(" and PBE_EXTERNAL_ELEMENT = ?");
				bindings.add(busEventFilter.getExternalElement());
			}

			if (busEventFilter.getGroup() != null)
			{
				filter.append(" and PBE_GROUP = ?");
				bindings.add(busEventFilter.getGroup());
			}

			if (busEventFilter.getType() != null)
			{
				filter.append(" and PBE_ELEMENT_TYPE = ?");
				bindings.add(busEventFilter.getType());
			}

			filter.append(")");

		}

		List<BusinessKeyEntry> bks = processFilter.getBusinessKeys();
		BusinessKeyEntry entry;

		if (bks != null)
		{
			StringBuffer bukey = new StringBuffer();
			boolean isFirst = true;

			String bkName;

			// Each entry with a non-empty key name becomes an EXISTS subquery on the business-key
			// table. For example, entries ("cust", "4*"), ("", any) and ("reg", assignment "or")
			// give "exists(... name = ? and key like ?) or exists(... name = ?)" with binds
			// "cust", "4%", "reg".
			Iterator<BusinessKeyEntry> iterator = bks.iterator();

			while (iterator.hasNext())
			{
				entry = iterator.next();

				bkName = entry.getKeyName();

				// The operator comes from the current entry and joins it to the previous entry
				// that added a clause. The first such entry's assignment is ignored.
				if (!isFirst && bkName != null && bkName.length() > 0)
				{
					bukey.append(" " + toAssignmentOperator(entry.getAssignment()) + " ");
				}

				// An entry with an empty key name adds no clause and no operator.
				if (bkName != null && bkName.length() > 0)
				{
					isFirst = false;

					bukey
							.append(" exists (select 1 from ORC_PROCESS_EXT_BUSINESS_KEYS bk2 where bk2.PEK_PROCESS_ID = PRS_PROCESS_ID and ");

					// * becomes %, and only a name or value containing % uses LIKE; all others use
					// equality.
					bkName = bkName.replace("*", "%");

					bukey.append(" bk2.PEK_BUSINESS_KEY_NAME");

					if (bkName.contains("%"))
					{
						bukey.append(" like ? ");
					}
					else
					{
						bukey.append(" = ?");
					}

					bindings.add(bkName);

					String bkVal = entry.getKeyValue();

					// A null or empty value matches any value stored under the key name.
					if (bkVal != null && bkVal.length() > 0)
					{
						bkVal = bkVal.replace("*", "%");

						if (bkVal.contains("%"))
						{
							bukey.append(" and bk2.PEK_BUSINESS_KEY like ? ");
						}
						else
						{
							bukey.append(" and bk2.PEK_BUSINESS_KEY = ? ");
						}

						bindings.add(bkVal);
					}

					bukey.append(" ) ");

				}
			}

			// If no entry had a key name the buffer stays empty and no group is added; otherwise
			// the group is parenthesized so its OR operators stay inside it.
			if (bukey.toString().trim().length() > 0)
			{
				filter.append(" and ( ");
				filter.append(bukey);
				filter.append(" )");
			}
		}

		if (processFilter.getFromDate() != null)
		{
			filter.append(" and PRS_START_TIME >= ?");
			// Both date bounds are inclusive and compare against PRS_START_TIME.
			bindings.add(new Timestamp(processFilter.getFromDate().getTime()));
		}

		if (processFilter.getToDate() != null)
		{
			filter.append(" and PRS_START_TIME <= ?");
			bindings.add(new Timestamp(processFilter.getToDate().getTime()));
		}

		if (processFilter.getProcessScenario() != null)
		{
			filter.append(" and PRS_SCENARIO_ID = ?");
			bindings.add(processFilter.getProcessScenario().getScenario());
		}

		// Two models produce "?, ?, ", which is cut by two characters to give "PRS_MODELL_ID in (
		// ?, ?)".
		if (processFilter.getProcessModells() != null && processFilter.getProcessModells().size() > 0)
		{
			filter.append(" and PRS_MODELL_ID in ( ");

			for (int i = 0; i < processFilter.getProcessModells().size(); i++)
			{
				filter.append("?, ");
				bindings.add(processFilter.getProcessModells().get(i));
			}

			filter.setLength(filter.length() - 2);
			filter.append(")");
		}

		// The lazy restrictions are appended last, so their bind values follow all earlier ones in
		// the list.
		this.addLazyDataFilterRestrictions(filter, lazyFilter, bindings);

		return filter.toString();
	}

}
