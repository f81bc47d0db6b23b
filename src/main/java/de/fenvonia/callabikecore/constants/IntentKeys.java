package de.fenvonia.callabikecore.constants;

/**
 * A collection of Intent keys
 */
public enum IntentKeys {
	/**
	 * Reordering these constants changes their ordinal values, so add new keys at the end.
	 */
	LOGIN_CHANGE_APP_MODE
}
