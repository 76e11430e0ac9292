package emds.epi.decl.modell.process;

import java.util.List;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.util.type.Parameter;

/**
 * What makes an event happen (catching) or what an event causes (throwing).
 */
public interface Trigger {

	/**
	 * @return whether the event throws (sends) instead of catching (waiting)
	 */
	boolean isThrowingEvent();

	/**
	 * @return the element outside the process the trigger communicates with, or null
	 */
	Reference<? extends ScenarioElement> getExternalParticipant();

	/**
	 * @param processScenario reader of the process model's scenario; null uses the scenario of the
	 *            process model
	 * @param participantScenario reader of the external participant's scenario; null uses the
	 *            scenario of the participant
	 * @return the parameters the trigger takes or delivers
	 */
	List<Parameter> getProperties(ProcessScenarioReader processScenario, ProcessScenarioReader participantScenario);
}
