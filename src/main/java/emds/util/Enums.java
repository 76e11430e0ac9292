package emds.util;

/**
 * Lookups of enum constants.
 */
public class Enums {

	private Enums() {
	}

	/**
	 * @return the constant with the given ordinal
	 * @throws ArrayIndexOutOfBoundsException if the enum has no constant with this ordinal
	 */
	public static <E extends Enum<E>> E fromOrdinal(int ordinal, Class<E> enumType) {
		// A negative ordinal throws as well.
		return enumType.getEnumConstants()[ordinal];
	}

	/**
	 * @return the constant whose name equals the given name without regard to case (surrounding
	 *         blanks ignored), or the default value when the name is null or names no constant
	 */
	public static <E extends Enum<E>> E searchValueIgnoreCase(String name, Class<E> enumType, E defaultValue) {
		if (name != null) {
			String trimmed = name.trim();
			// A blank or empty name matches no constant and yields the default.
			for (E constant : enumType.getEnumConstants()) {
				if (constant.name().equalsIgnoreCase(trimmed)) {
					return constant;
				}
			}
		}
		return defaultValue;
	}
}
