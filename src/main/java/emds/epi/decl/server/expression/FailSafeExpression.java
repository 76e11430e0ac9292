package emds.epi.decl.server.expression;

import emds.epi.decl.server.event.EventActionCode;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.EventHelper;

/**
 * Evaluates conditions without throwing: a failing condition counts as false and is reported as
 * an error event.
 */
public class FailSafeExpression {

	/**
	 * @param action       the action the error event is reported under
	 * @param context      where the condition belongs
	 * @param errorMessage the text of the error event
	 * @return true only if the condition evaluates to true
	 */
	public static boolean executionCondition(ExpressionEvaluator condition, VariableContainer variables,
			EventActionCode action, ScenarioContext context, String errorMessage) {
		try {
			// Only Boolean.TRUE counts; null or a non-Boolean result gives false without an error
			// event.
			return Boolean.TRUE.equals(condition.evaluateExpression(variables));
		}
		catch (Exception e) {
			// Any exception is swallowed after logging, so callers see only false.
			EventHelper.logException(EventType.ERROR, EventSource.PROCESS_ENGINE, action, errorMessage, context,
					EventHelper.createFromThrowable(errorMessage, e));
			return false;
		}
	}
}
