package emds.util.type;

import emds.epi.decl.modell.MessageType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

/**
 * A property (variable or parameter) of a process model element: its name, type and whether it
 * is read, written or both by the element.
 */
public class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * How an element uses the parameter.
	 */
	public enum UsagePattern {
		/** read by the element (handed in) */
		INPUT,
		/** written by the element (handed out) */
		OUTPUT,
		/** both */
		IN_OUT
	}

	private final String name;

	private final String description;

	private final BaseType type;

	/**
	 * Not final: setUsagePattern changes it, which is why TypeHelper can copy parameters before
	 * they are changed.
	 */
	private UsagePattern usagePattern;

	private final MessageType messageType;

	/**
	 * @param name name of the parameter
	 * @param description readable description, may be null
	 * @param type type of the parameter
	 * @param usagePattern how the element uses it
	 * @param messageType type of the message the parameter holds, null when it holds none
	 */
	public Parameter(String name, String description, BaseType type, UsagePattern usagePattern,
			MessageType messageType) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.usagePattern = usagePattern;
		this.messageType = messageType;
	}

	/**
	 * @return the parameters of the list that the usage pattern applies to: those of the pattern
	 *         and those used IN_OUT, in list order
	 */
	public static List<Parameter> filterPropertyList(List<Parameter> parameters, UsagePattern usagePattern) {
		// IN_OUT is always kept. The returned list holds the original objects, so changing a
		// result's usage pattern changes the caller's parameter.
		return TypeHelper.filterParameters(parameters, EnumSet.of(usagePattern, UsagePattern.IN_OUT), false);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public BaseType getType() {
		return type;
	}

	public UsagePattern getUsagePattern() {
		return usagePattern;
	}

	public void setUsagePattern(UsagePattern usagePattern) {
		this.usagePattern = usagePattern;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	@Override
	public String toString() {
		// With a simple type this reads e.g. "count : int (INPUT)", because the type prints its
		// type name.
		return name + " : " + type + " (" + usagePattern + ")";
	}
}
