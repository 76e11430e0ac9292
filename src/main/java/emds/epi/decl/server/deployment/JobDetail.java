package emds.epi.decl.server.deployment;

import java.io.Serializable;

/**
 * The stored settings of a persistent life cycle job.
 */
public class JobDetail implements Serializable {
	/**
	 * Stored with its job, so every field is serializable; all are final, so an instance never
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String scenario;
	private final String processModell;
	private final long snapshot;
	/**
	 * The meaning of extCol1 and extCol2 depends on the kind of job; this class only carries them.
	 */
	private final String extCol1;
	private final String extCol2;
	/**
	 * The node the job is bound to; the node of the deployment operation need not be the same.
	 */
	private final String targetNode;


	/**
	 * @param scenario the scenario identifier
	 * @param processModell the qualified name of the process model, or null
	 * @param snapshot the revision the job refers to, -1 for none
	 * @param extCol1 first job specific parameter
	 * @param extCol2 second job specific parameter
	 * @param targetNode the node the job runs on
	 */
	public JobDetail(String scenario, String processModell, long snapshot, String extCol1, String extCol2,
			String targetNode) {
		this.scenario = scenario;
		this.processModell = processModell;
		this.snapshot = snapshot;
		this.extCol1 = extCol1;
		this.extCol2 = extCol2;
		this.targetNode = targetNode;
	}


	public String getScenario() {
		return scenario;
	}


	public String getProcessModell() {
		return processModell;
	}


	public long getSnapshot() {
		return snapshot;
	}


	public String getExtCol1() {
		return extCol1;
	}


	public String getExtCol2() {
		return extCol2;
	}


	public String getTargetNode() {
		return targetNode;
	}
}
