package emds.epi.decl.modell.process;

/**
 * A namespace prefix that the expressions of a flow object may use.
 */
public interface NamespaceDeclaration {

	/**
	 * @return the prefix
	 */
	String getPrefix();

	/**
	 * @return the namespace URI
	 */
	String getNamespaceURI();
}
