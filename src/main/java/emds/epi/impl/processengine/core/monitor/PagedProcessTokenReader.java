/*
 * Reads one page of a process's token events from the monitoring database and attaches to each
 * event the process and local variables in effect at that point. getProcessTokenInfoPaged runs the
 * paged token query. On the first event of each token in the page, it calls
 * computeProcessVariables, which loads a base snapshot (or starts at the process start when none
 * is found) and merges the rolled-forward rows into one set. A per-token map then carries that set
 * across later events of the same token. An ON_CREATE_TOKEN event from the process engine copies
 * the parent's set to the child token named in the event's info field.
 */
package emds.epi.impl.processengine.core.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.processengine.ProcessTokenEventLog;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PagedStatement;
import emds.webservice.factory.ExportServiceMethod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Provides the process tokens as a paged result; the variable information is taken from the latest snapshot
 * before the event and rolled forward from this point
 *
 */
public class PagedProcessTokenReader extends ProcessTokenReaderBase {
	/**
	 * Only the first row of this query is read; its columns 1 to 5 give the id passed to the
	 * variable query, the timestamp and order value that bind the roll-forward, a snapshot flag
	 * and the serialized variable bytes.
	 */
	static final String SELECT_MAX_TOKEN_SNAPSHOT = SQLStatementRepository.get("emds.epi.impl.processengine.core.monitor.PagedProcessTokenReader.SELECT_TOKEN_SNAPSHOT");
	
	/* statements for the variable computation */
	static final String SELECT_PROCESS_VARIABLES = SQLStatementRepository.get("emds.epi.impl.processengine.core.processmonitoringimpl.SELECT_PROCESS_VARIABLES");
	/**
	 * Takes six parameters (process id, event date, order id, base snapshot timestamp, base
	 * snapshot order value, token); each row gives an id, a flag and a byte stream, in that column
	 * order.
	 */
	static final String SELECT_ROLL_FORWARD = SQLStatementRepository.get("emds.epi.impl.processengine.core.monitor.PagedProcessTokenReader.SQL_ROLL_FORWARD");
	/**
	 * Bound only to process id and token, so no date or order limit is applied when no base
	 * snapshot exists.
	 */
	static final String SELECT_ROLL_FORWARD_START = SQLStatementRepository.get("emds.epi.impl.processengine.core.monitor.PagedProcessTokenReader.SELECT_ROLL_FORWARD_START");
	
	/**
	 * Builds the variable set for one token at one event by loading a base snapshot and then
	 * merging every rolled-forward row into the same result set, so later rows add to what earlier
	 * rows loaded. A row with a positive flag carries a serialized variable stream; any other row
	 * is loaded by id through SELECT_PROCESS_VARIABLES. The caller owns the connection and it is
	 * not closed here.
	 */
	public Set<ProcessVariables> computeProcessVariables(Connection connection, ProcessIdentifier processIdentifier, String processToken, Timestamp date, long eventID, long orderID) throws SQLException {
		ResultSet resSet = null;
		PagedStatement statement = null;
		PreparedStatement processVars = null;
		PreparedStatement rollVorward = null;
		ResultSet resSetForward = null;
		final HashSet<ProcessVariables> resultValue = new HashSet<ProcessVariables>();
		
		try {
			// find the maximum snapshot
			statement = new PagedStatement(connection, SELECT_MAX_TOKEN_SNAPSHOT, 0, 1);
			statement.setString(1, processIdentifier.getProcessIdentifier());
			statement.setTimestamp(2, date);
			statement.setLong(3, orderID); // orderID makes sure that we only get results less than the current one
			statement.setString(4, processToken);

			resSet = statement.executeQuery();
			if (resSet.next()) {
				processVars = connection.prepareStatement(SELECT_PROCESS_VARIABLES);
				rollVorward = connection.prepareStatement(SELECT_ROLL_FORWARD);
				rollVorward.setString(1, processIdentifier.getProcessIdentifier());
				rollVorward.setTimestamp(2, date);
				rollVorward.setLong(3, orderID); // orderID makes sure that we only get results less than the current one
				// Columns 2 and 3 of the base snapshot tie the roll-forward query to this snapshot
				// rather than to the process start used in the else branch.
				rollVorward.setTimestamp(4, resSet.getTimestamp(2));
				rollVorward.setLong(5, resSet.getLong(3));
				rollVorward.setString(6, processToken);

				// A positive flag in column 4 means the variables come from the byte stream in
				// column 5; the local list filled by the loader is not kept, only resultValue is.
				if (resSet.getShort(4) > 0) {
					// from special variable snapshot
					List<ProcessVariables> localVars = new ArrayList<ProcessVariables>();
					ProcessTokenEventLog.loadVariablesFromStream(resSet.getBytes(5), localVars, resultValue);
				}
				else {
					// process variable
					loadProcessVariables(processVars,  resSet.getLong(1), resultValue);
				}

				// Rows are merged in the order the query returns them, with the same flag rule on
				// columns 2 and 3.
				resSetForward = rollVorward.executeQuery();
				while (resSetForward.next()) {
					if (resSetForward.getShort(2) > 0) {
						// from special variable snapshot
						List<ProcessVariables> localVars = new ArrayList<ProcessVariables>();
						ProcessTokenEventLog.loadVariablesFromStream(resSetForward.getBytes(3), localVars, resultValue);
					}
					else {
						// process variable 
						loadProcessVariables(processVars,  resSetForward.getLong(1), resultValue);
					}
				}
			}
			else { // initial process snapshot, first in process
				// no direct snapshot, so we roll forward to the given argument values
				processVars = connection.prepareStatement(SELECT_PROCESS_VARIABLES);
				// The start query alone supplies every row, so the result holds all variables
				// recorded for the token from the process start.
				rollVorward = connection.prepareStatement(SELECT_ROLL_FORWARD_START);
				rollVorward.setString(1, processIdentifier.getProcessIdentifier());
				rollVorward.setString(2, processToken);
				
				resSetForward = rollVorward.executeQuery();
				while (resSetForward.next()) {
					if (resSetForward.getShort(2) > 0) {
						// from special variable snapshot
						List<ProcessVariables> localVars = new ArrayList<ProcessVariables>();
						ProcessTokenEventLog.loadVariablesFromStream(resSetForward.getBytes(3), localVars, resultValue);
					}
					else {
						// process variable 
						loadProcessVariables(processVars,  resSetForward.getLong(1), resultValue);
					}
				}
			}
		}
		finally {
			ResourceHelper.close(statement);
			ResourceHelper.close(processVars);
			ResourceHelper.close(rollVorward);
			ResourceHelper.close(resSetForward);
		}
		return resultValue;
	}

	/**
	 * Requires the MonitorProcess permission, then reads up to count events starting at startPos,
	 * using the connection obtained under the name monitor. Any failure is logged and rethrown as
	 * TechnicalException, and the connection is released in every case, including the early
	 * return.
	 */
	@ExportServiceMethod(parameterNames = "processID,startPos,count")
	public List<ProcessTokenInfo> getProcessTokenInfoPaged(ProcessIdentifier processID, int startPos, int count) throws EpiBaseException {
		SecurityContext.checkUserPermission("MonitorProcess");
		RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance(
				"DatabaseService", RuntimeDatabaseService.class);
		Connection connection = null;
		ResultSet resSet = null;
		PagedStatement statement = null;
		PreparedStatement stmtLocalVar = null;
		PreparedStatement stmtProcessVar = null;
		List<ProcessTokenInfo> tokenInfo = new ArrayList<ProcessTokenInfo>();
		// Renders time with milliseconds, then two spaces (one plain, one quoted), then
		// day.month.year.
		final DateFormat format = new SimpleDateFormat("HH:mm:ss.SSS ' 'dd.MM.yyyy");
		// store all Process variables from process INIT to CURRENT date, here the process variables are related to the token
		Map<String, Set<ProcessVariables>> processData = new HashMap<String, Set<ProcessVariables>>();
		// Reused across loop passes; after the ON_CREATE check it always refers to the set stored
		// for the current row's token.
		Set<ProcessVariables> dataSet = null;
		
		try {
			connection = service.getConnection("monitor");
			statement = new PagedStatement(connection, SELECT_TOKEN_INFO, startPos, count);
			stmtLocalVar = connection.prepareStatement(SELECT_LOCAL_VARIABLES);
			stmtProcessVar = connection.prepareStatement(SELECT_PROCESS_VARIABLES);
			statement.setString(1, processID.getProcessIdentifier());
			resSet = statement.executeQuery();
			// The -1 sentinel is replaced by the first row's order id, which becomes the zero
			// point for this page.
			long firstOrderId = -1;
			while (resSet.next()) {
				ProcessTokenInfo processTokenInfo = new ProcessTokenInfo();
				long orderId = resSet.getLong(2);
				if (firstOrderId < 0) {
					firstOrderId = orderId;
				}
				// Orders are relative to the page's first row; order ids 120, 121 and 125 become
				// 0, 1 and 5.
				processTokenInfo.setOrder((int) (orderId - firstOrderId));
				processTokenInfo.setDateOfOccurence(format.format(resSet.getTimestamp(3)));
				processTokenInfo.setType(resSet.getInt(4));
				processTokenInfo.setSource(resSet.getInt(5));
				processTokenInfo.setToken(resSet.getString(7));
				processTokenInfo.setAction(resSet.getInt(6));
				processTokenInfo.setActivity(resSet.getInt(8));
				processTokenInfo.setInfo(resSet.getString(9));
				processTokenInfo.setOrchestraLink(resSet.getString(10));

				// Runs only on a token's first event in this page, passing column 1 as event id
				// and column 2 as order id; later events reuse and extend the stored set.
				if (!processData.containsKey(processTokenInfo.getToken())) {
					// compute the process variables at the given date and put it into the map
					Set<ProcessVariables> variables = computeProcessVariables(connection, processID, processTokenInfo.getToken(), resSet.getTimestamp(3), resSet.getLong(1), resSet.getLong(2));
					processData.put(processTokenInfo.getToken(), variables);
				}					
					
				
				// find parent token id on "ON_CREATE token on process engine"
				if (processTokenInfo.getAction() == EventActionsProcess.ON_CREATE_TOKEN.ordinal() &&
						processTokenInfo.getSource() == EventSource.PROCESS_ENGINE.ordinal()) {
					// The child receives a separate set holding the parent's current variables, so
					// later changes to one token's set do not appear in the other's; a null info
					// leaves the map unchanged.
					dataSet = new HashSet<ProcessVariables>();
					if (processTokenInfo.getInfo() != null) { // the field info hold the child token id
						// move the variable information to the child token id
						if (processData.containsKey(processTokenInfo.getToken())) {
							dataSet.addAll(processData.get(processTokenInfo.getToken())); // "current" variables were set by parent id
						}
						// Replaces any set already stored for the child token.
						processData.put(processTokenInfo.getInfo(), dataSet);
					}
				}
				
				if (processData.containsKey(processTokenInfo.getToken())) {
					dataSet = processData.get(processTokenInfo.getToken());
				}
				else {
					dataSet = new HashSet<ProcessVariables>();
					processData.put(processTokenInfo.getToken(), dataSet);
				}

				List<ProcessVariables> localVars = null;
				List<ProcessVariables> processVars = null;
				// get the process variables
				if (resSet.getShort(11) > 0) {
					// from special variable snapshot
					localVars = new ArrayList<ProcessVariables>();
					processVars = new ArrayList<ProcessVariables>();
					ProcessTokenEventLog.loadVariablesFromStream(resSet.getBytes(12), localVars, dataSet);
					// Copying the set into a list fixes the process variables as of this event, so
					// later events of the same token do not change this row's list.
					processVars.addAll(dataSet);
				}
				else {
					// process variable
					loadProcessVariables(stmtProcessVar,  resSet.getLong(1), dataSet);
					processVars = new ArrayList<ProcessVariables>(dataSet);
					
					// local variable
					localVars = loadProcessVariables(stmtLocalVar, resSet.getLong(1));
				}
				
				processTokenInfo.setProcessVariables(processVars);
				processTokenInfo.setLocalVariables(localVars);

				// sort the variable output
				if (processTokenInfo.getLocalVariables() != null) {
					// Both lists are sorted in place, and since they are copies or fresh lists,
					// the shared per-token set is unaffected.
					Collections.sort(processTokenInfo.getLocalVariables(), new ProcessVariableComparator());
				}
				if (processTokenInfo.getProcessVariables() != null) {
					Collections.sort(processTokenInfo.getProcessVariables(), new ProcessVariableComparator());
				}

				tokenInfo.add(processTokenInfo);
				// Stops once count rows are collected; the finally block still closes the
				// statements and releases the connection.
				if (tokenInfo.size() >= count) {
					return tokenInfo;
				}
			}
			statement.setString(1, processID.getProcessIdentifier());
		} catch (final Exception e) {
			// processID is first dereferenced inside the try, so a null value ends up here and the
			// message is built without it.
			String errMsg = processID == null ? "Failed to get getProcessTokenInfo; processID was null" : "Failed to get getProcessTokenInfo for processID " + 
					processID.getProcessIdentifier();
			logger.log(Level.SEVERE, errMsg, e);
			throw new TechnicalException(errMsg, e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			ResourceHelper.close(stmtLocalVar);
			ResourceHelper.close(stmtProcessVar);
			service.releaseConnection(connection);
		}
		return tokenInfo;
	}	
}
