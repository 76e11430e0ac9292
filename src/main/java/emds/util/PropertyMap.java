package emds.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of string properties that is kept as one process variable; it holds a copy of the
 * properties it is created from.
 */
public class PropertyMap extends HashMap<String, String> {

	/**
	 * Kept fixed so that stored process variables can still be read.
	 */
	private static final long serialVersionUID = 1L;

	public PropertyMap(Map<String, String> properties) {
		super(properties);
	}
}
