package emds.util;

/**
 * Units of a {@link Duration}; configuration names them without regard to case (see
 * {@link Enums#searchValueIgnoreCase}).
 */
public enum TimeUnit {
	MILLISECOND(1L),
	SECOND(1000L),
	/**
	 * Long factors keep the products in long arithmetic. DAY is 86,400,000 ms.
	 */
	MINUTE(60L * 1000L),
	HOUR(60L * 60L * 1000L),
	DAY(24L * 60L * 60L * 1000L);

	private final long millis;

	private TimeUnit(long millis) {
		this.millis = millis;
	}

	/**
	 * @return the length of one unit in milliseconds
	 */
	public long getMillis() {
		return millis;
	}
}
