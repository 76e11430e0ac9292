package emds.epi.decl.server.baseservices;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the parameters of a configuration element. A parameter is a child element
 * <code>&lt;parameter name="..." value="..."/&gt;</code>.
 */
public class ConfigurationUtil {
	static final String ELEMENT_PARAMETER = "parameter";
	static final String ATTRIBUTE_NAME = "name";
	static final String ATTRIBUTE_VALUE = "value";


	private ConfigurationUtil() {
	}


	/**
	 * Returns the value of the named parameter of the element, or the default value when the
	 * element has no such parameter.
	 */
	public static String getParameterValue(ConfigurationElement element, String name, String defaultValue) {
		for (ConfigurationElement parameter : element.getChildElements(ELEMENT_PARAMETER)) {
			// A parameter without a name attribute gives null and never matches. A null name
			// throws NullPointerException.
			if (name.equals(parameter.getAttribute(ATTRIBUTE_NAME))) {
				// A matching parameter without a value attribute also gives the default, not an
				// empty string.
				return parameter.getAttribute(ATTRIBUTE_VALUE, defaultValue);
			}
		}
		return defaultValue;
	}


	/**
	 * Returns every parameter of the element, name to value, in document order; where a name
	 * stands twice the first one counts, as in getParameterValue.
	 */
	public static Map<String, String> getParameters(ConfigurationElement element) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (ConfigurationElement parameter : element.getChildElements(ELEMENT_PARAMETER)) {
			// A missing name or value attribute gives a null key or value. putIfAbsent treats a
			// null value as absent, so a later parameter of the same name replaces it.
			parameters.putIfAbsent(parameter.getAttribute(ATTRIBUTE_NAME), parameter.getAttribute(ATTRIBUTE_VALUE));
		}
		return parameters;
	}
}
