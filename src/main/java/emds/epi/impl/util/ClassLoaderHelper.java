package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

/**
 * Creates the objects named in the server configuration: the class is given by the attribute
 * "class" of the element, and a ConfigurableObject is handed the element after creation.
 */
public final class ClassLoaderHelper {

	private static final String ATTRIBUTE_CLASS = "class";

	private ClassLoaderHelper() {
	}

	/**
	 * Loads the class named by the element, which must be of the given type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> loadClass(ConfigurationElement element, Class<T> type) throws ConfigurationException {
		String className = element.getAttribute(ATTRIBUTE_CLASS);
		if (className == null || className.isEmpty()) {
			throw new ConfigurationException("No class configured: the attribute \"" + ATTRIBUTE_CLASS + "\" is missing");
		}
		// The context class loader comes first, so classes of the application running this code
		// are found. A thread without one falls back to the loader of this class.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassLoaderHelper.class.getClassLoader();
		}
		try {
			// Surrounding blanks of the attribute are dropped. Loading initializes the class, so
			// its static initializers run here. asSubclass throws ClassCastException when the
			// class is not of the type.
			return (Class<T>) Class.forName(className.trim(), true, loader).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Configured class " + className + " not found", e);
		} catch (ClassCastException e) {
			throw new ConfigurationException("Configured class " + className + " is no " + type.getName(), e);
		}
	}

	/**
	 * Creates an object of the class named by the element and configures it with the element.
	 */
	public static Object loadClassFromConfiguration(ConfigurationElement element) throws ConfigurationException {
		return loadTypedClassFromConfiguration(element, Object.class);
	}

	/**
	 * Creates an object of the class named by the element, which must be of the given type, and
	 * configures it with the element.
	 */
	public static <T> T loadTypedClassFromConfiguration(ConfigurationElement element, Class<T> type)
			throws ConfigurationException {
		Class<T> clazz = loadClass(element, type);
		T object;
		try {
			// Needs a constructor without parameters. An exception thrown by that constructor
			// arrives wrapped in an InvocationTargetException.
			object = clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Failed to create an instance of " + clazz.getName(), e);
		}
		if (object instanceof ConfigurableObject) {
			try {
				((ConfigurableObject) object).loadConfiguration(element);
			} catch (ConfigurationException e) {
				// Passed on unchanged so that it is not wrapped twice.
				throw e;
			} catch (Exception e) {
				throw new ConfigurationException("Failed to configure " + clazz.getName(), e);
			}
		}
		return object;
	}
}
