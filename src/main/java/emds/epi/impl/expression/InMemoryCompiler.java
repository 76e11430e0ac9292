package emds.epi.impl.expression;

import emds.epi.decl.exceptions.ConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles generated Java sources with the compiler of the JDK (javax.tools) into classes that are
 * loaded from memory. A source is compiled once; the same source gives the same class again.
 */
final class InMemoryCompiler {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/** Stands for the class name in a source handed to compile. */
	static final String CLASS_NAME = "$CLASS$";

	private final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

	private StandardJavaFileManager fileManager;

	/**
	 * Keyed by the source before the class name is put in, so equal sources share one class.
	 */
	private final Map<String, Class<?>> compiled = new HashMap<String, Class<?>>();

	/**
	 * Gives each new class its own name: Compiled1, Compiled2, and so on.
	 */
	private int counter = 0;

	/**
	 * Compiles the source, a public top level class of the unnamed package whose name is written
	 * as CLASS_NAME.
	 *
	 * @param what says what is compiled, for the error message
	 */
	synchronized Class<?> compile(String source, String what) throws ConfigurationException {
		Class<?> result = compiled.get(source);
		if (result != null) {
			return result;
		}
		// getSystemJavaCompiler returns null on a runtime that has no compiler.
		if (compiler == null) {
			throw new ConfigurationException("Cannot compile " + what + ": no Java compiler, the server must run on a JDK");
		}
		if (fileManager == null) {
			// Created once and reused. Each compilation wraps it in a MemoryFileManager of its
			// own.
			fileManager = compiler.getStandardFileManager(null, null, null);
		}
		String className = "Compiled" + (++counter);
		String text = source.replace(CLASS_NAME, className);
		MemoryFileManager memory = new MemoryFileManager(fileManager);
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		// No annotation processing, debug information kept, warnings left out.
		List<String> options = Arrays.asList("-classpath", classPath(), "-proc:none", "-g", "-nowarn");
		boolean success = compiler.getTask(null, memory, diagnostics, options, null,
				Arrays.asList(new Source(className, text))).call();
		if (!success) {
			StringBuilder message = new StringBuilder("Failed to compile ").append(what).append(':');
			// The limit -1 keeps trailing empty lines, so diagnostic line numbers index this
			// array.
			String[] lines = text.split("\n", -1);
			for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
				if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
					message.append("\n  ").append(diagnostic.getMessage(null));
					long line = diagnostic.getLineNumber();
					// The line number is -1 when unknown, and only lines of this source can be
					// shown.
					if (line > 0 && line <= lines.length) {
						message.append("\n    in: ").append(lines[(int) line - 1].trim());
					}
				}
			}
			throw new ConfigurationException(message.toString());
		}
		try {
			// The parent is the loader of CompiledCode, so the new class extends the same
			// CompiledCode that callers cast to.
			result = new MemoryClassLoader(CompiledCode.class.getClassLoader(), memory.classes).loadClass(className);
		}
		catch (ClassNotFoundException e) {
			throw new ConfigurationException("Failed to load the compiled " + what, e);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("compiled " + what + " as " + className);
		}
		compiled.put(source, result);
		return result;
	}

	/**
	 * The class path of the process and the locations of the classes that generated code uses.
	 */
	private static String classPath() throws ConfigurationException {
		// The server's classes may not be on java.class.path, so the location of CompiledCode is
		// added.
		StringBuilder path = new StringBuilder(System.getProperty("java.class.path", ""));
		CodeSource codeSource = CompiledCode.class.getProtectionDomain().getCodeSource();
		if (codeSource != null && codeSource.getLocation() != null) {
			try {
				// Going through the URI turns escapes in the location, such as %20, into the real
				// path.
				path.append(File.pathSeparator).append(Paths.get(codeSource.getLocation().toURI()));
			}
			catch (Exception e) {
				throw new ConfigurationException("Cannot find the classes for the compiler", e);
			}
		}
		return path.toString();
	}

	/** A source held in memory. */
	private static class Source extends SimpleJavaFileObject {
		private final String text;

		Source(String className, String text) {
			super(URI.create("string:///" + className + Kind.SOURCE.extension), Kind.SOURCE);
			this.text = text;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return text;
		}
	}

	/** Keeps the class files the compiler writes in memory, by binary class name. */
	private static class MemoryFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
		private final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();

		MemoryFileManager(StandardJavaFileManager fileManager) {
			super(fileManager);
		}

		@Override
		public JavaFileObject getJavaFileForOutput(Location location, final String className, JavaFileObject.Kind kind,
				FileObject sibling) {
			return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
				@Override
				public OutputStream openOutputStream() {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// This also catches nested and anonymous classes such as Compiled1$1, so
					// findClass can define them.
					classes.put(className, out);
					return out;
				}
			};
		}
	}

	/** Defines the compiled classes from memory. */
	private static class MemoryClassLoader extends ClassLoader {
		private final Map<String, ByteArrayOutputStream> classes;

		MemoryClassLoader(ClassLoader parent, Map<String, ByteArrayOutputStream> classes) {
			super(parent);
			this.classes = classes;
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			ByteArrayOutputStream bytes = classes.get(name);
			if (bytes == null) {
				throw new ClassNotFoundException(name);
			}
			byte[] data = bytes.toByteArray();
			return defineClass(name, data, 0, data.length);
		}
	}
}
