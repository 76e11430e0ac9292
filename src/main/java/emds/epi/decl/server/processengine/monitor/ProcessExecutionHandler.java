package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;

import java.util.List;

/**
 * Collects the execution counters (count, durations, first and last run) of the process models.
 */
public interface ProcessExecutionHandler {

	/**
	 * Counts one finished execution of the process model (the QName string) with its duration.
	 */
	void updateProcessExecution(String modell, long duration);

	/**
	 * Drops the collected counters of the process models of the given entries.
	 */
	void deleteProcessExecutionData(List<ProcessExecutionData> data) throws EpiBaseException;

	/**
	 * Drops the collected counters of every process model of the scenario.
	 */
	void onUndeployScenario(String processScenario) throws EpiBaseException;
}
