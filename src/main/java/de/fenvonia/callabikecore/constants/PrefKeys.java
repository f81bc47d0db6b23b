package de.fenvonia.callabikecore.constants;

/**
 * A collection of Preference keys
 *
 * If an array of Preference is needed, a new key is required for every single Preference to be stored,
 * as a simple index is not stable.
 */
public class PrefKeys {
	/** Last time the simple dialog with Stadtrad Recommendation was shown */
	public static final String STADTRAD_DIALOG_LAST_DISPLAY = "STADTRAD_DIALOG_LAST_DISPLAY";
	/** Number of times the simple dialog with Stadtrad Recommendation was shown */
	public static final String STADTRAD_DIALOG_DISPLAY_COUNT = "STADTRAD_DIALOG_DISPLAY_COUNT";
	/** App mode chosen by the user */
	public static final String APP_MODE_CHOICE = "APP_MODE_CHOICE";
}
