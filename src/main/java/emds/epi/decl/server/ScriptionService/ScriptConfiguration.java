/*
 * Holds the definition of one script as plain fields with a getter and setter each: its language,
 * source, imports, the archive with further classes, its parameters, further configuration and a
 * mass data flag. It implements Serializable, and ScriptService.registerScript takes it with an
 * owner, an identifier and default imports.
 */
package emds.epi.decl.server.ScriptionService;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;

import java.io.Serializable;
import java.util.List;

/**
 * The definition of a script registered with the ScriptService: language, source, imports, the
 * archive with further classes and the parameters it reads and writes.
 */
public class ScriptConfiguration implements Serializable {

	/**
	 * A fixed version number, so that serialized forms stay readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Reference<JarFile> jarReference;
	private String imports;
	private String language;
	private String script;
	private List<Parameter> scriptParameters;
	private String extConfiguration;
	/**
	 * False until set, as for any boolean field in Java.
	 */
	private boolean optimizeForMassData;

	public Reference<JarFile> getJarReference() {
		return jarReference;
	}

	public void setJarReference(Reference<JarFile> jarReference) {
		this.jarReference = jarReference;
	}

	public String getImports() {
		return imports;
	}

	public void setImports(String imports) {
		this.imports = imports;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public List<Parameter> getScriptParameters() {
		return scriptParameters;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show here too.
	 */
	public void setScriptParameters(List<Parameter> scriptParameters) {
		this.scriptParameters = scriptParameters;
	}

	public void setExtConfiguration(String extConfiguration) {
		this.extConfiguration = extConfiguration;
	}

	public boolean isOptimizeForMassData() {
		return optimizeForMassData;
	}

	public void setOptimizeForMassData(boolean optimizeForMassData) {
		this.optimizeForMassData = optimizeForMassData;
	}
}
