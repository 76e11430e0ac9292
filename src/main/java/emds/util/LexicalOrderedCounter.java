package emds.util;

/**
 * Counter whose values sort as strings in the order they were handed out: each value is the
 * prefix followed by the counter written in the given radix and left-padded to the width of the
 * pattern, e.g. prefix "1", pattern "0000" and radix 8 give "10000", "10001", ... "10007", "10010".
 * Values are unique per counter instance only.
 */
public class LexicalOrderedCounter {

	private final String prefix;

	private final String pattern;

	private final int radix;

	private long counter = System.currentTimeMillis();

	/**
	 * @param prefix text put before every value
	 * @param pattern padding pattern; its length is the width of the counter part
	 * @param radix radix of the counter part (2 to 36)
	 */
	public LexicalOrderedCounter(String prefix, String pattern, int radix) {
		this.prefix = prefix;
		this.pattern = pattern;
		this.radix = radix;
	}

	/**
	 * @return the next value
	 */
	public synchronized String nextValue() {
		String digits = Long.toString(counter++, radix);
		StringBuilder value = new StringBuilder(prefix);
		if (digits.length() < pattern.length()) {
			// Pads with the leading characters of the pattern: pattern "0000" and digits "7" give
			// "0007". Digits wider than the pattern are appended unpadded.
			value.append(pattern, 0, pattern.length() - digits.length());
		}
		return value.append(digits).toString();
	}
}
