/*
 * String constants used as preference keys. MAP_MODE alone is not final.
 */
package de.fenvonia.callabike.constants;

public class PrefKeys {

    public static final String APP_MODE_CHOICE = "APP_MODE_CHOICE";
    public static final String GA_SETTINGS_KEY = "GA_SETTINGS_KEY";
    public static String MAP_MODE = "mapmode";

}
