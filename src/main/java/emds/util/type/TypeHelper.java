package emds.util.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for parameter lists.
 */
public class TypeHelper {

	/** the usage patterns of parameters that are handed in: INPUT and IN_OUT */
	public static final Set<Parameter.UsagePattern> INPUT_FILTER = Collections.unmodifiableSet(EnumSet.of(
			Parameter.UsagePattern.INPUT, Parameter.UsagePattern.IN_OUT));

	/** the usage patterns of parameters that are handed out: OUTPUT and IN_OUT */
	public static final Set<Parameter.UsagePattern> OUTPUT_FILTER = Collections.unmodifiableSet(EnumSet.of(
			Parameter.UsagePattern.OUTPUT, Parameter.UsagePattern.IN_OUT));

	private TypeHelper() {
	}

	/**
	 * @param parameters the list to filter
	 * @param filter the usage patterns to keep, e.g. {@link #INPUT_FILTER}
	 * @param clone true to return copies of the parameters (see {@link #cloneParameterList})
	 * @return the parameters whose usage pattern is in the filter, in list order
	 */
	public static List<Parameter> filterParameters(List<Parameter> parameters, Set<Parameter.UsagePattern> filter,
			boolean clone) {
		List<Parameter> result = new ArrayList<Parameter>();
		for (Parameter parameter : parameters) {
			// With the filters of this class, a parameter whose usage pattern is null is dropped.
			if (filter.contains(parameter.getUsagePattern())) {
				// The copy is shallow: name, type and message type are shared; only the usage
				// pattern can then be changed apart from the original.
				result.add(clone ? copy(parameter) : parameter);
			}
		}
		return result;
	}

	/**
	 * @return a new list of copies of the parameters, so that changing a copy (its usage pattern)
	 *         leaves the original alone
	 */
	public static List<Parameter> cloneParameterList(List<Parameter> parameters) {
		// Sized up front: the result always has exactly as many entries as the input.
		List<Parameter> result = new ArrayList<Parameter>(parameters.size());
		for (Parameter parameter : parameters) {
			result.add(copy(parameter));
		}
		return result;
	}

	private static Parameter copy(Parameter parameter) {
		return new Parameter(parameter.getName(), parameter.getDescription(), parameter.getType(),
				parameter.getUsagePattern(), parameter.getMessageType());
	}
}
