package emds.epi.decl.common;

/**
 * Helper for the message size quality of service of activities.
 */
public class QOSHelper {

	/** The activity follows the setting of its process model. */
	public static final int MESSAGE_SIZE_DEFAULT = 0;

	/** The activity handles mass data. */
	public static final int MESSAGE_SIZE_MASS_DATA = 2;


	/**
	 * Returns true when an activity with the given message size strategy runs in mass data mode;
	 * the default strategy follows the process model.
	 */
	public static boolean wantMassData(int messageSizeStrategy, boolean processIsMassData) {
		if (messageSizeStrategy == MESSAGE_SIZE_DEFAULT) {
			return processIsMassData;
		}
		// Any other value, e.g. 1, means no mass data, whatever the process model says.
		return messageSizeStrategy == MESSAGE_SIZE_MASS_DATA;
	}
}
