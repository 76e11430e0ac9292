package emds.epi.impl.processengine.lifecycle;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.List;

/**
 * Setze das Monitoring auf den Endzustand.
 */
public class LifeCycleJobUnDeployProcessMonitoring implements LifeCycleJob {

	/** betroffenes Szenario */
	private String scenarioIdentifier;
	/** Referenz auf den Operation Job, der gerade ausgefuehrt wird */
	private String jobIdentifier;
	/** Zielserver in einer Clusterumgebung */
	private String targetNode;
	public LifeCycleJobUnDeployProcessMonitoring() {
		super();
	}

	public LifeCycleJobUnDeployProcessMonitoring(String scenarioIdentifier) {
		super();
		this.scenarioIdentifier = scenarioIdentifier;
		// Always targets the creating node, so the monitoring state is finalised where the job was
		// set up.
		targetNode = BaseNodeData.getNodeId();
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
	 * Meldet dem Monitoring, dass das Szenario vollstaendig entfernt ist.
	 * </p>
	 * 
	 * @throws EpiBaseException
	 */
	@Override
	public boolean executeJob() throws EpiBaseException {
		ProcessMonitoring processMonitoring = (ProcessMonitoring) ServiceRegistry.getServiceInstance("ProcessMonitoring",
				ProcessMonitoring.class);
		// Single notification; returning false means the job is not repeated.
		processMonitoring.startCompletelyUnDeployed(scenarioIdentifier);
		return false;
	}

	@Override
	public String getJobIdentifier() {
		return jobIdentifier;
	}

	@Override
	public void setJobIdentifier(String jobIdentifier) {
		this.jobIdentifier = jobIdentifier;		
	}

	@Override
	public JobDetail getJobDetails() {
		// No process model and a snapshot of -1 are stored, since only the scenario is needed to
		// restore this job.
		return new JobDetail(scenarioIdentifier,null, -1, null, null, targetNode);
	}

	@Override
	public void intintializeByJobDetail(JobDetail settings) {
		scenarioIdentifier = settings.getScenario();
		targetNode = settings.getTargetNode();
	}

	@Override
	public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons) {
		// Throws NullPointerException if the job was built with the no-argument constructor and
		// never initialised from a JobDetail.
		if (this.scenarioIdentifier.equals(scenarioIdentifier)) {
			resultReasons.add("Undeployment of monitor operation still in progress.");
			return false;
		}
		return true;
	}

	@Override
	public String getTargetNode() {
		return targetNode;
	}
}
