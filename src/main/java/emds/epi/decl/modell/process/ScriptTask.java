package emds.epi.decl.modell.process;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

/**
 * Runs a Java script.
 */
public interface ScriptTask extends Activity {

	/**
	 * @return the script
	 */
	String getScript();

	/**
	 * @return the import declarations of the script
	 */
	String getImports();

	/**
	 * @return the archive the script is compiled against, or null
	 */
	Reference<JarFile> getJarFile();

	/**
	 * @return further configuration handed to the script, or null
	 */
	String getExtConfiguration();

	/**
	 * @return the message size strategy (see QOSHelper)
	 */
	int getMessageSizeStrategy();
}
