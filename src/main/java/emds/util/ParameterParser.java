package emds.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with named placeholders <code>${NAME}</code>, parsed once and filled in by
 * {@link #buildText(Map)}. A text without a format stands for <code>${MESSAGE}</code>.
 */
public class ParameterParser {

	/** literal text at even positions, placeholder names at odd positions */
	private final List<String> parts = new ArrayList<String>();

	/**
	 * @param format the text with its placeholders; null gives "${MESSAGE}"
	 */
	public ParameterParser(String format) {
		// A null format prints just the value of MESSAGE.
		String text = format == null ? "${MESSAGE}" : format;
		int pos = 0;
		while (true) {
			int start = text.indexOf("${", pos);
			// A "${" without a closing brace is kept as literal text.
			int end = start < 0 ? -1 : text.indexOf('}', start + 2);
			if (end < 0) {
				// The list therefore always ends with a literal and has an odd size. For example,
				// "a ${X} b" gives "a ", "X", " b".
				parts.add(text.substring(pos));
				break;
			}
			parts.add(text.substring(pos, start));
			// "${}" yields the empty name, and a name runs to the first closing brace.
			parts.add(text.substring(start + 2, end));
			pos = end + 1;
		}
	}

	/**
	 * @return the text with each placeholder replaced by the value of its name; a name without a
	 *         value is left as it is
	 */
	public String buildText(Map<String, Object> values) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			if (i % 2 == 0) {
				text.append(part);
			} else if (values.containsKey(part)) {
				// A name mapped to null is printed as "null".
				text.append(values.get(part));
			} else {
				text.append("${").append(part).append('}');
			}
		}
		return text.toString();
	}
}
