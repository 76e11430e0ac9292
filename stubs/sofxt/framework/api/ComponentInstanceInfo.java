// Stand-in for the maker's component framework (outside code that cannot be had): describes a configured component.
package sofxt.framework.api;

/**
 * A component instance of the component directory.
 */
public interface ComponentInstanceInfo {

	String getComponentName();


	/**
	 * Returns the application package that the component belongs to; the component is reached as
	 * "&lt;package&gt;.&lt;component name&gt;".
	 */
	String getOwningApplicationPackage();
}
