/*
 * Builds the server, namespace and sign-up URLs from a base host that AppMode selects. The host is
 * chosen again on every call, so a mode change affects all URLs built after it.
 */
package de.fenvonia.callabikelib.lib;

public class CABEndpointProvider {
    public static final String DAMAGE_URL = "file:///android_asset/schaden/schaden.html";
    /**
     * Positional placeholders %1$s to %4$s are meant for String.format, so arguments fill them by
     * position and not by order of appearance.
     */
    public static final String DAMAGE_URL_PARAMETERS = "?os=android&tuser=%1$s&tpass=%2$s&cuser=%3$s&cpass=%4$s";
	public static final String DAMAGE_BIKE_PARAMETER = "&bike=%s";
	public static final String DAMAGE_USAGE_TYPE_PARAMETER = "&usagetype=%s";

    private static String getBaseUrl() {
       return AppMode.isTestMode() ?
        "https://test-api.bikerental.example" :
        "https://api.bikerental.example";
    }

	public static String getDefaultNameSpace() {
		// Also used as the SOAP namespace, so requests built in test mode carry the test host in
		// their namespace.
		return getBaseUrl()+"/hal2_cabserver/";
	}

	public static String getServerUrl() {
		return getDefaultNameSpace() + "hal2_cabserver_3.php";
	}

    public static String getSignUpUrl() {
        return getBaseUrl() + "/externe_daten/agency/anmeldung.html?os=android&tuser=%1$s&tpass=%2$s";
    }
}
