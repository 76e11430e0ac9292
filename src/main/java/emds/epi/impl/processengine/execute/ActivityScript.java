/*
 * Runs a script activity. configure builds a Java script configuration from the task and registers
 * it with the script service under the task's unique name. Each execution then queues a
 * ScriptWorkItem that refers to that name. unInstall removes the registration under the same name.
 * The execution and recovery flow comes from RecoverableActivity.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QOSHelper;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ScriptTask;
import emds.epi.decl.server.ScriptionService.ScriptConfiguration;
import emds.epi.decl.server.ScriptionService.ScriptService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.ScriptWorkItem;
import emds.util.type.PropertyTypes;

import javax.xml.namespace.QName;

/**
 * Process engine object for a script activity.
 */
public class ActivityScript extends RecoverableActivity {

	private ScriptTask scriptTask;
	/**
	 * Name under which the script is registered; work items and unInstall must use this same
	 * value.
	 */
	private QName scriptIdentifier;
	
	public ActivityScript() { }
	
	
	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// The work item carries the script identifier, task ID, token reference, local variables,
		// user-defined flag, and retry count and delay taken from the task.
		return new ScriptWorkItem(
				scriptIdentifier, scriptTask.getID(), processToken.getTokenReference(), 
				localVars, scriptTask.isUserDefined(),
				scriptTask.getRetryCount(), scriptTask.getRetryDelay());
	}
	
	@Override
	public Activity getActivity() {
		return scriptTask;
	}
	
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		// The superclass is configured before the task fields are read.
		super.configure(configuration);
		scriptTask = (ScriptTask) configuration;

		ScriptService scriptService = (ScriptService) ServiceRegistry.getServiceInstance("ScriptService", ScriptService.class);
		
		ScriptConfiguration script = new ScriptConfiguration();
		script.setJarReference(scriptTask.getJarFile());
		script.setImports(scriptTask.getImports());
		// The language is always Java, whatever the task defines, and the parameters come from the
		// task's properties with no scenario.
		script.setLanguage("Java");
		script.setScript(scriptTask.getScript());
		script.setScriptParameters(scriptTask.getProperties(null));
		script.setExtConfiguration(scriptTask.getExtConfiguration());
	
		// Check which protocol should be used based on system defaults, if no
		// specific information provided.
		boolean optimizeForMassData = QOSHelper.wantMassData(
			scriptTask.getMessageSizeStrategy(),
			configuration.getProcessModell().isMassData());
		
		// The mass-data flag combines the task's message-size strategy with the process model's
		// setting.
		script.setOptimizeForMassData(optimizeForMassData);
		// Stored before registration so unInstall removes exactly the name that was registered.
		scriptIdentifier = scriptTask.getUniqueName();
		scriptService.registerScript(scriptTask.getProcessModell(), scriptIdentifier, script, PropertyTypes.defaultImports());
		
		// The variable mapping is built after the script is registered, using the process model.
		initVariableMapping(configuration.getProcessModell());
	}
	
		
	@Override
	public void unInstall() throws EpiBaseException {
		ScriptService scriptService = (ScriptService) ServiceRegistry.getServiceInstance("ScriptService", ScriptService.class);	
		// Looks the service up again instead of keeping a reference from configure.
		scriptService.removeScript(scriptIdentifier);
	}
}
