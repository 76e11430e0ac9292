package emds.util;

import java.util.Locale;

/**
 * Helpers for MIME content types ("type/subtype; parameters").
 */
public class MimeHelper {

	private MimeHelper() {
	}

	/**
	 * @return the subtype of the content type in lower case, e.g. "xml" for
	 *         "text/XML; charset=UTF-8"; null when the content type is null or has no subtype
	 */
	public static String getSubType(String contentType) {
		// A null content type gives null rather than an exception.
		if (contentType == null) {
			return null;
		}
		// Without a slash there is no subtype, e.g. "text" gives null.
		int slash = contentType.indexOf('/');
		if (slash < 0) {
			return null;
		}
		String subType = contentType.substring(slash + 1);
		// Only the part before the first semicolon counts, so the parameters are dropped.
		int semicolon = subType.indexOf(';');
		if (semicolon >= 0) {
			subType = subType.substring(0, semicolon);
		}
		// Locale.ROOT keeps the lowercasing the same whatever the default locale.
		subType = subType.trim().toLowerCase(Locale.ROOT);
		// "text/" and "text/ ;x" both give null.
		return subType.length() == 0 ? null : subType;
	}
}
