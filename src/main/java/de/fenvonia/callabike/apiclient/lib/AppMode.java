/*
 * Holds one process-wide switch between production and test mode, starting as PRODUCTION;
 * CABEndpointProvider reads it to choose the server.
 */
package de.fenvonia.callabike.apiclient.lib;

public class AppMode {

    private static Mode appMode = Mode.PRODUCTION;

    public enum Mode {
        PRODUCTION,
        TEST
    }

    public static boolean isTestMode() {
        return appMode == Mode.TEST;
    }

    public static void setAppMode(Mode appMode) {
        AppMode.appMode = appMode;
    }

    public static Mode getAppMode() {
        return appMode;
    }
}
