// Stand-in for the worklist server's URL helper (outside code that cannot be had).
package ixvarex.worklist.util;

/**
 * Builds the address of an external page from a base URL, a path and a query.
 */
public class ExternalURLHelper {

	/**
	 * Appends the path to the path of the base URL (joined with exactly one "/") and the query
	 * parameters to its query; a null or empty path or query is left out.
	 */
	public static String createPathAndQueryFragment(String baseURL, String path, String query) {
		int queryStart = baseURL.indexOf('?');
		StringBuilder result = new StringBuilder(queryStart >= 0 ? baseURL.substring(0, queryStart) : baseURL);
		String parameters = queryStart >= 0 ? baseURL.substring(queryStart + 1) : "";
		if (path != null && !path.isEmpty()) {
			boolean baseSlash = result.length() > 0 && result.charAt(result.length() - 1) == '/';
			boolean pathSlash = path.startsWith("/");
			if (baseSlash && pathSlash) {
				result.append(path, 1, path.length());
			}
			else {
				result.append(baseSlash || pathSlash ? "" : "/").append(path);
			}
		}
		if (query != null && !query.isEmpty()) {
			String added = query.startsWith("?") || query.startsWith("&") ? query.substring(1) : query;
			parameters = parameters.isEmpty() ? added : parameters + "&" + added;
		}
		if (!parameters.isEmpty()) {
			result.append('?').append(parameters);
		}
		return result.toString();
	}
}
