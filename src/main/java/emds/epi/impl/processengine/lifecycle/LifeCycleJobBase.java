package emds.epi.impl.processengine.lifecycle;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.List;

/**
 * Implementiere Auftraege, welche nicht zeitgesteuert sind.
 */
public abstract class LifeCycleJobBase implements LifeCycleJob {

    /** erster parameter */
    private String parameter1;
    /** 2. parameter */
    private String parameter2;
    /** verwendeter prozess */
    private Reference<ProcessModell> processModell;
    /** auf welchen Stand bezieht sich die operation */
    private long revisionCounter;
    /** Referenz auf den Operation Job, der gerade ausgefuehrt wird */
    private String jobIdentifier;
    /** Zielserver in einer Clusterumgebung */
    private String targetNode;

    public LifeCycleJobBase() {
    	super(); 
    }
    /**
     * @param processModell
     *            betroffen prozessmodell
     */
    public LifeCycleJobBase(Reference<ProcessModell> processModell, String parameter1, String parameter2, long revisionCounter) {
        super();
        this.processModell = processModell;
        this.parameter1 = parameter1;
        this.parameter2 = parameter2;
        this.revisionCounter = revisionCounter;
        // Jobs created here target the creating node; a job restored from JobDetail takes its node
        // from the settings instead.
        this.targetNode = BaseNodeData.getNodeId();
    }

    /**
     * <p>
     * Standard konstruktor
     * </p>
     * 
     * @param processModell
     *            betroffen prozessmodell
     */
    public LifeCycleJobBase(Reference<ProcessModell> processModell) {
        // -1 marks that no revision counter was supplied.
        this(processModell, null, null, -1L);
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
     * get the revisionNumber of the operation
     * 
     * @return revisionNumber
     */
    public long getRevisionCounter() {
        return revisionCounter;
    }

    /**
     * <p>
     * Fuehre den Auftrag des abgeleiteten Objektes aus.
     * </p>
     * 
     * @throws EpiBaseException
     */
    @Override
    public boolean executeJob() throws EpiBaseException {
        try {
			// Any exception from the subclass, checked or unchecked, is rethrown as a
			// TechnicalException.
			return executeJob(processModell, parameter1, parameter2);
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
    }

    /**
     * <p>
     * Auftragsausfuehrung des abgeleiteten Objektes.
     * </p>
     * 
     * @throws EpiBaseException
     */
    public abstract boolean executeJob(Reference<ProcessModell> processModell, String parameter1, String parameter2) throws EpiBaseException;

    /**
     * <p>
     * Liefert das Szenario des verwendeten Prozesses.
     * </p>
     */
    public String getOwningScenario() {
        // Fails with NullPointerException until a model is set by a constructor or
        // intintializeByJobDetail.
        return processModell.getProcessScenarioID();
    }

    /**
     * <p>
     * Standard Implementierung des Operationjobs.
     * </p>
     */

    @Override
    public String getJobIdentifier() {
        return this.jobIdentifier;
    }

    @Override
    public void setJobIdentifier(String identifier) {
        this.jobIdentifier = identifier;
    }

    @Override
    public JobDetail  getJobDetails() {
        // The two parameters travel in the extension columns of JobDetail and the revision counter
        // as its snapshot, matching the reads in intintializeByJobDetail.
        return new JobDetail (getOwningScenario(), processModell.getQualifiedName().toString(), revisionCounter, parameter1, parameter2, targetNode);
    }

    @Override
    public void intintializeByJobDetail(JobDetail settings) {
        this.processModell = ReferenceFactory.createReferenceFromStringName(settings.getProcessModell(), ProcessModell.class);
        this.parameter1 = settings.getExtCol1();
        this.parameter2 = settings.getExtCol2();
        this.revisionCounter = settings.getSnapshot();
        this.targetNode = settings.getTargetNode();
    }

    @Override
    public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons) {
        // Deployment is refused only for the scenario this job's process belongs to; other
        // scenarios may proceed.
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
    public String getParameter1() {
        return this.parameter1;
    }
    public String getParameter2() {
        return this.parameter2;
    }
}
