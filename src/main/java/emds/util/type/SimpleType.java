package emds.util.type;

import java.util.function.Function;

/**
 * A type whose values are single values given as text: the types of {@link SimpleTypes}. There is
 * one instance per type name, so instances are compared with ==.
 */
public class SimpleType implements BaseType {

	private static final long serialVersionUID = 1L;

	private final String typename;

	private final Class<?> javaType;

	/**
	 * Not serialized; readResolve restores it by returning the registered instance.
	 */
	private final transient Function<Object, Object> converter;

	SimpleType(String typename, Class<?> javaType, Function<Object, Object> converter) {
		this.typename = typename;
		this.javaType = javaType;
		this.converter = converter;
	}

	/**
	 * @return the simple type of the given name, or null when the name is null or names no simple
	 *         type
	 */
	public static SimpleType lookup(String typename) {
		for (SimpleType type : SimpleTypes.ALL) {
			// The typename field is never null here, so lookup(null) falls through and returns
			// null.
			if (type.typename.equals(typename)) {
				return type;
			}
		}
		return null;
	}

	public String getTypename() {
		return typename;
	}

	/**
	 * @return null: a simple type gives a variable no start value
	 */
	public Object getDefault() {
		return null;
	}

	/**
	 * @return the class of the values of this type
	 */
	Class<?> getJavaType() {
		return javaType;
	}

	/**
	 * Converts the text form of a value (as it stands in XML) into the value.
	 *
	 * @throws IllegalArgumentException when the text is no value of this type
	 */
	public Object parse(String text) {
		// Text that is no value of the type fails inside the converter. For example, "abc" as int
		// throws NumberFormatException.
		return converter.apply(text);
	}

	/** keeps one instance per type name */
	private Object readResolve() {
		// A plain deserialized copy would lack its converter and break comparison with ==.
		return lookup(typename);
	}

	@Override
	public String toString() {
		return typename;
	}
}
