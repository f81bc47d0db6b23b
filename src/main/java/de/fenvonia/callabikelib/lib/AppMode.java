/*
 * Holds one process-wide mode switch, production by default, that CABEndpointProvider reads to
 * choose between the live and test server hosts.
 */
package de.fenvonia.callabikelib.lib;

public class AppMode {
	private static Mode appMode = Mode.PRODUCTION;

	public enum Mode {
		PRODUCTION, TEST
	};

	public static boolean isTestMode() {
		return appMode == Mode.TEST;
	}

	public static void setAppMode(Mode mode) {
		AppMode.appMode = mode;
	}

	public static Mode getAppMode() {
		return appMode;
	}
}
