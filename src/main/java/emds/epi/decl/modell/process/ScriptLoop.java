package emds.epi.decl.modell.process;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

/**
 * A loop around an activity: an init and an increment script and a check expression.
 */
public interface ScriptLoop {

	/**
	 * @return the script run before the first pass
	 */
	String getInitExpression();

	/**
	 * @return the script run after each pass
	 */
	String getIncrementExpression();

	/**
	 * @return the condition under which another pass runs
	 */
	Expression getCheckExpression();

	/**
	 * @return the import declarations of the scripts
	 */
	String getImportStatement();

	/**
	 * @return the archive the scripts are compiled against, or null
	 */
	Reference<JarFile> getJarFile();
}
