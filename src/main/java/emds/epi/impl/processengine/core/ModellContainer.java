/*
 * Wraps one process model together with its executable form and version tag. On construction it
 * obtains one KPI event handle per process lifecycle event, so later events can be reported by
 * name alone. All handles are tagged with the model's scenario, the current node and the model's
 * qualified name, and onProcessEvent forwards a duration to the matching handle. Process state and
 * the active flag are plain fields set by callers; they are null and false until then.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.processengine.ProcessMode;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.ExecutableProcessModell;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents a process modell entry in the process engine
 */
public class ModellContainer {

	private static Logger logger = Logger.getLogger("emds.epi");
	ProcessModell processModell;
	ExecutableProcessModell modellInitializer;
	ProcessMode processState;
	boolean isActive;
	
	/** The version tag of this modell. */
	private String versionTag;

	/**
	 * Holds exactly the eight event names registered in init; any other name passed to
	 * onProcessEvent finds no handle.
	 */
	Map<String, BusinessEventHandle> processKpiMap = new HashMap<String, BusinessEventHandle>();
	
	public ModellContainer(ProcessModell processModell, ExecutableProcessModell modellInitializer, String versionTag) throws EpiBaseException {
		this.modellInitializer = modellInitializer;
		this.processModell = processModell;
		this.versionTag = versionTag;
		// Runs last so the fields are set before handles are requested; an EpiBaseException from
		// the KPI service aborts construction.
		init(processModell.getReference());
	}

	private void init(Reference<ProcessModell> processReference) throws EpiBaseException {
		KpiService eventService = (KpiService) ServiceRegistry.getServiceInstance("KpiService",KpiService.class);
		// These three dimensions are shared by all eight handles, so every event is counted per
		// scenario, per node and per qualified model name.
		KpiDimensionValue dimScenario = new KpiDimensionValue("SCENARIO", processReference.getProcessScenarioID());
		KpiDimensionValue dimNode = new KpiDimensionValue("NODE", BaseNodeData.getNodeId());
		KpiDimensionValue dimReference = new KpiDimensionValue("REFERENCE", processReference.getQualifiedName().toString());
		processKpiMap.put("PROCESS.CREATED",eventService.obtainHandle("PROCESS.CREATED", new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
		processKpiMap.put("PROCESS.COMPLETED",eventService.obtainHandle("PROCESS.COMPLETED", new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
		processKpiMap.put("PROCESS.WARNING",eventService.obtainHandle("PROCESS.WARNING", new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
		processKpiMap.put("PROCESS.ABORTED",eventService.obtainHandle("PROCESS.ABORTED", new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
		processKpiMap.put("PROCESS.WARNING_ABORTED",eventService.obtainHandle("PROCESS.WARNING_ABORTED",  new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
		processKpiMap.put("PROCESS.WARNING_RESUMED",eventService.obtainHandle("PROCESS.WARNING_RESUMED", new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
		processKpiMap.put("PROCESS.PAUSED_RUNNING",eventService.obtainHandle("PROCESS.PAUSED_RUNNING", new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
		processKpiMap.put("PROCESS.PAUSED_ABORTED",eventService.obtainHandle("PROCESS.PAUSED_ABORTED", new KpiDimensionValue[]{dimScenario,dimNode,dimReference}));
	}
	
	/**
	 * An unknown event type is ignored silently. A reporting failure is logged at severe level and
	 * not rethrown, so the caller never sees it.
	 */
	public void onProcessEvent(String eventType,long duration){
		if(processKpiMap.containsKey(eventType)){
			try{
				processKpiMap.get(eventType).onEventOccured(duration);
			}catch(EpiBaseException e){
				logger.severe("Failed to report kpi of type "+eventType);
			}
		}
	}
	
	public ProcessModell getProcessModell() {
		return processModell;
	}
	public ExecutableProcessModell getExecutableModell() {
		return modellInitializer;
	}
	public ProcessMode getProcessState() {
		return processState;
	}
	public void setProcessState(ProcessMode processState) {
		this.processState = processState;
	}
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String getVersionTag() {
		return versionTag;
	}
	
	
}
