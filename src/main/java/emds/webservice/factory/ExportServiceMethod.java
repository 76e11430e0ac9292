package emds.webservice.factory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that is offered as a web service operation and names its parameters
 * (comma separated, in the order of the parameters).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExportServiceMethod {

	/**
	 * Split on commas and trimmed: "id, name" names two parameters. Parameters without a name, or
	 * an empty string, fall back to arg0, arg1, ...
	 */
	String parameterNames();
}
