package emds.epi.impl.processengine.lifecycle;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.monitor.ProcessKPIManager;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.jdbc.PagedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Starte den Ablauf um das ProcessModell zu deaktivieren.
 */
public class LifeCycleJobUnDeployProcessEngine implements LifeCycleJob {

	/** ermittle alle Resourcen, welcher AUFGEHOERT werden muessen */
	private String SQL_GET_CANDIDATES = "select PRS_STATE, PRS_UNLOCK_PENDING, PRS_PROCESS_ID from ORC_PROCESS_STATE where PRS_MODELL_ID = ? and PRS_NODE = ? and PRS_STATE in ( 2, 10, 18 ) and PRS_UPDATE_VERSION <= ? order by PRS_PROCESS_ID";
	/** Setze den Status der Resourcen auf aufgehoert */
	private String SQL_SET_TO_ABORTED = "update ORC_PROCESS_STATE set PRS_STATE = ?, PRS_END_TIME = ?, PRS_UNLOCK_PENDING = 0 where PRS_PROCESS_ID = ?";

	/** Anzahl der maximal zeitgleich bearbeiteten Objekte */
	private static int FETCH_SIZE = 1000;
	/** verwendeter prozess */
	private Reference<ProcessModell> processModell;
	/** auf welchen Stand bezieht sich die operation */
	private long snapshotValue;
	/** Referenz auf den Operation Job, der gerade ausgefuerht wird */
	private String jobIdentifier;
	/** Zielserver in einer Clusterumgebung */
	private String targetNode;

	public LifeCycleJobUnDeployProcessEngine() {
		super();
	}

	public LifeCycleJobUnDeployProcessEngine(Reference<ProcessModell> processModell, long snapshotValue) {
		super();
		this.processModell = processModell;
		this.snapshotValue = snapshotValue;
		this.targetNode = BaseNodeData.getNodeId();
	}

	// #################### sprzifische Definitionen fuer operations ########
	/**
	 * For local operations this flag must returned true. During the job setup
	 * the revisionNumber is determinated and during the execution the
	 * revisionNumber us used as lock.
	 * 
	 * @return <code>true</code> revisionNumber is required
	 */
	@Override
	public boolean isPersistent() {
		return true;
	}

	/**
	 * <p>
	 * Bricht eine Seite offener Prozesse des Modells auf diesem Knoten ab und
	 * liefert <code>true</code>, wenn weitere Seiten folgen koennen.
	 * </p>
	 * 
	 * @throws EpiBaseException
	 */
	@Override
	public boolean executeJob() throws EpiBaseException {
		// Message Store User Lock
		MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		MessageLock messageLock = messageStore.getMessageLock();
		ProcessMonitoring processMonitoring = (ProcessMonitoring) ServiceRegistry.getServiceInstance("ProcessMonitoring",
				ProcessMonitoring.class);
		ProcessKPIManager kpiManager = processMonitoring.getKPIManager();

		// Runs on the connection of the current runtime context, so commit and rollback are left
		// to the caller.
		Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
				Connection.class);
		PagedStatement statement = null;
		PreparedStatement updateState = null;
		ResultSet resSet = null;

		long paused = 0;
		long running = 0;
		long warned = 0;

		int resultSetSize = 0;

		try {
			updateState = connection.prepareStatement(SQL_SET_TO_ABORTED);
			// Reads at most FETCH_SIZE candidates starting at offset 0; since handled rows leave
			// states 2, 10 and 18, each run sees the next batch again from the start.
			statement = new PagedStatement(connection, SQL_GET_CANDIDATES, 0, FETCH_SIZE);
			statement.setString(1, processModell.getQualifiedName().toString());
			statement.setString(2, BaseNodeData.getNodeId());
			// Only processes whose update version is at or below the snapshot are aborted, so
			// later changes are not touched by this run.
			statement.setLong(3, snapshotValue);
			resSet = statement.executeQuery();
			while (resSet.next()) {
				int state = resSet.getInt(1);
				int unlockPending = resSet.getInt(2);
				String processID = resSet.getString(3);
				resultSetSize++;

				// 2 = paused, 10 = warned, otherwise running
				if (state == 2) {
					paused++;
				} else if (state == 10) {
					warned++;
				} else {
					running++;
				}

				// release locked process
				if (unlockPending != 0) {
					// A pending unlock must be released here because the abort resets
					// PRS_UNLOCK_PENDING to 0 and nothing else would unlock it.
					messageLock.unlockMessage(2, processID, processEngine.getLeaseTime(true));
				}

				// the stored instance goes, so that no message continues a token that it left waiting
				processEngine.freeProcessInformationForRestart(processID);

				// Statement can be reused; 9 = aborted
				updateState.setInt(1, 9);
				updateState.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				updateState.setString(3, processID);
				updateState.addBatch();
			}
			// All aborts of the page are sent in one batch after the loop, so the result set is
			// fully read before any state changes.
			updateState.executeBatch();
			// Each aborted process leaves its paused, warned or running bucket and is added to the
			// aborted total; e.g. 3 paused, 1 warned, 6 running gives -3, -1, -6 and +10.
			kpiManager.onUpdateKPI(processModell.getProcessScenarioID(), -1L * paused, -1L * warned, -1L * running, paused + running + warned,
					0L);

			// A full page of exactly 1000 rows asks for another run; when the remainder is exactly
			// 1000, one extra run finds nothing and returns false.
			return (resultSetSize == FETCH_SIZE);
		} catch (SQLException e) {
			throw new TechnicalException(e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			ResourceHelper.close(updateState);
		}
	}

	public String getOwningScenario() {
		return processModell.getProcessScenarioID();
	}

	@Override
	public String getJobIdentifier() {
		return this.jobIdentifier;
	}

	@Override
	public void setJobIdentifier(String identifier) {
		this.jobIdentifier = identifier;
	}

	@Override
	public JobDetail getJobDetails() {
		// Persisted without extension parameters; the snapshot must survive so a restored job
		// aborts the same set of processes.
		return new JobDetail(getOwningScenario(), processModell.getQualifiedName().toString(), snapshotValue, null, null, targetNode);
	}

	@Override
	public void intintializeByJobDetail(JobDetail settings) {
		this.processModell = ReferenceFactory.createReferenceFromStringName(settings.getProcessModell(), ProcessModell.class);
		this.snapshotValue = settings.getSnapshot();
		this.targetNode = settings.getTargetNode();
	}

	@Override
	public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons) {
		if (this.getOwningScenario().equals(scenarioIdentifier)) {
			resultReasons.add("Cleanup of scenario after last deployment operations is in progress");
			return false;
		}
		return true;
	}

	@Override
	public String getTargetNode() {
		return targetNode;
	}

}
