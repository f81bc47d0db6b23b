package de.fenvonia.callabike.apiclient.lib;

/**
 * This class provides access to all cab endpoints.
 */
public class CABEndpointProvider {

    private static final String END_POINT = "https://api-prod.rental.example";
    private static final String END_POINT_TEST = "https://api-test.rental.example";

    public static final String DAMAGE_URL = "file:///android_asset/schaden/schaden.html";

    /**
     * Positional format arguments: 1 and 2 fill tuser and tpass, 3 and 4 fill cuser and cpass.
     */
    public static final String DAMAGE_URL_PARAMETERS = "?os=android&tuser=%1$s&tpass=%2$s&cuser=%3$s&cpass=%4$s";

    public static final String DAMAGE_USAGE_TYPE_PARAMETER = "&usagetype=%s";

    public static final String DAMAGE_BIKE_PARAMETER = "&bike=%s";

    /**
     * The mode is read on every call, so a mode change takes effect on the next URL built. The
     * setting callabike.server, when set, points every mode at a server on this machine.
     */
    private static String getBaseUrl() {
        return System.getProperty("callabike.server", AppMode.isTestMode() ? END_POINT_TEST : END_POINT);
    }

    static String getDefaultNameSpace() {
        return getBaseUrl() + "/hal2_cabserver/";
    }

    static String getServerUrl() {
        return getDefaultNameSpace() + "hal2_cabserver_3.php";
    }

    public static String getSignUpUrl() {
        // Returns a format string; callers still fill %1$s and %2$s.
        return getBaseUrl() + "/externe_daten/partner/anmeldung.html?os=android&tuser=%1$s&tpass=%2$s";
    }

}
