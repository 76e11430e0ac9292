package emds.epi.impl.processengine.lifecycle;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.core.VolatileProcessHandlerServer;

import java.util.List;

/**
 * Starte einen Vorgang welche die volatilen Daten bereinigt. Als Parameter wird
 * der historisierungsfaktor uebergeben, der als Zeitpunkt ausgewertet wird
 */
public class LifeCycleJobAbortOnStartup implements LifeCycleJob {

	/** Zeitpunkt des StartUps, die Branerkennung stamm aus den proezessorzess daten */
	private long snhapshotValue;
	/**
	 * Only set by the two-argument constructor; with the no-argument constructor executeJob fails
	 * on a null owner.
	 */
	private VolatileProcessHandlerServer owner;

	public LifeCycleJobAbortOnStartup() {
		super();
	}

	public LifeCycleJobAbortOnStartup(long snhapshotValue, VolatileProcessHandlerServer owner) {
		super();
		this.snhapshotValue = snhapshotValue;
		this.owner = owner;
	}

	/**
	 * startup wird am Knoten ausgefuehrt
	 */
	@Override
	public String getTargetNode() {
		return BaseNodeData.getNodeId();
	}

	@Override
	public boolean isPersistent() {
		// Not persistent, so this job carries no job detail or identifier and runs only on the
		// local node.
		return false;
	}

	@Override
	public boolean executeJob() throws EpiBaseException {
		owner.abortVolatileProcessesOnStart(snhapshotValue);
		// Returning false means a single run is enough; there is no follow-up page.
		return false;
	}

	@Override
	public String getJobIdentifier() {
		return null;
	}

	@Override
	public void setJobIdentifier(String identifier) {
		// not needed
	}

	@Override
	public JobDetail  getJobDetails() {
		return null;
	}

	@Override
	public void intintializeByJobDetail(JobDetail settigns)  {
		// not needed
	}

	@Override
	public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons) {

			// Blocks deployment of every scenario while the startup cleanup job exists, regardless
			// of the identifier.
			resultReasons.add("Cleanup of volatile process on startup is in progress.");
			return false;
	}

}
