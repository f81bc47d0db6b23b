package de.fenvonia.callabike.constants;

/**
 * Keys for extras attached to intents
 *
 */
public enum IntentKeys {
	/**
	 * An extra must be read with the same constant that wrote it.
	 */
	LOGIN_CHANGE_APP_MODE,
	TRY_OUT_FLAG,
	CITY_NAME,
	CALLER

}
