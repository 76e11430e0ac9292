package emds.util;

import java.io.Serializable;

/**
 * An amount of time given as a number of {@link TimeUnit}s.
 */
public class Duration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int amount;

	private final TimeUnit unit;

	/**
	 * @param amount number of units
	 * @param unit the unit
	 */
	public Duration(int amount, TimeUnit unit) {
		this.amount = amount;
		this.unit = unit;
	}

	/**
	 * @return the duration in milliseconds
	 */
	public long getMillis() {
		// e.g. 3 units of 1000 ms each give 3000 ms.
		return amount * unit.getMillis();
	}

	@Override
	public String toString() {
		return amount + " " + unit;
	}
}
