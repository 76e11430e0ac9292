package emds.util.type;

import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.security.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The types a property of a process model can have: the {@link SimpleTypes} and the object types
 * declared here.
 */
public class PropertyTypes {

	/**
	 * Type "userinfo": the user who started the process (a {@link UserInfo}), filled in when the
	 * process starts.
	 */
	public static final BaseType USERINFO = new ObjectType("userinfo", UserInfo.class);

	/**
	 * Type "message": a message of the message store (a {@link Message}), e.g. the variable MSG that
	 * channels receive and send.
	 */
	public static final BaseType MESSAGE = new ObjectType("message", Message.class);

	/**
	 * Both casts hold because both constants are created as ObjectType. A new object type must be
	 * listed here to be found by lookup, readResolve and defaultImports.
	 */
	private static final ObjectType[] OBJECT_TYPES = { (ObjectType) USERINFO, (ObjectType) MESSAGE };

	private PropertyTypes() {
	}

	/**
	 * @return the property type of the given name: a simple type or an object type; null when
	 *         the name names no type
	 */
	public static BaseType lookup(String typename) {
		// Simple types are tried first, so an object type with the name of a simple type would
		// never be returned.
		SimpleType simpleType = SimpleType.lookup(typename);
		if (simpleType != null) {
			return simpleType;
		}
		for (ObjectType type : OBJECT_TYPES) {
			if (type.typename.equals(typename)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the class of the values of the type: of a simple type or an object type of this
	 *         class; Object for null or any other type
	 */
	public static Class<?> getJavaType(BaseType type) {
		if (type instanceof SimpleType) {
			return ((SimpleType) type).getJavaType();
		}
		if (type instanceof ObjectType) {
			return ((ObjectType) type).javaType;
		}
		return Object.class;
	}

	/**
	 * @return the classes that scripts can name without an import: the classes of the values of
	 *         all property types outside java.lang, as fully qualified class names
	 */
	public static List<String> defaultImports() {
		List<String> imports = new ArrayList<String>();
		for (SimpleType type : SimpleTypes.ALL) {
			addImport(imports, type.getJavaType());
		}
		for (ObjectType type : OBJECT_TYPES) {
			addImport(imports, type.javaType);
		}
		return imports;
	}

	private static void addImport(List<String> imports, Class<?> javaType) {
		// Classes in java.lang need no import and are skipped. The contains check keeps each class
		// once when several types share it.
		if (!javaType.getPackage().getName().equals("java.lang") && !imports.contains(javaType.getName())) {
			imports.add(javaType.getName());
		}
	}

	/**
	 * A type whose values are objects of a class; it has one instance per type name.
	 */
	private static class ObjectType implements BaseType {

		private static final long serialVersionUID = 1L;

		private final String typename;

		/**
		 * Not serialized; readResolve swaps a read instance for the registered constant, which
		 * still has it.
		 */
		private final transient Class<?> javaType;

		ObjectType(String typename, Class<?> javaType) {
			this.typename = typename;
			this.javaType = javaType;
		}

		public String getTypename() {
			return typename;
		}

		public Object getDefault() {
			return null;
		}

		private Object readResolve() {
			// Deserializing returns the shared constant, so types stay comparable with == and keep
			// their javaType.
			return lookup(typename);
		}

		@Override
		public String toString() {
			return typename;
		}
	}
}
