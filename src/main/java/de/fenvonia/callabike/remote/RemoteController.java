/*
 * Deep-link state for the app. It holds a process-wide instance in current (set by Init), a static
 * remoteInvocation flag, and the RemoteControl parsed by the last checkRemoteControl. Until a URI
 * parses, the query methods answer false or null; resetRemoteControl clears the control again. The
 * callback scheme is a static field of RemoteControl, so it survives a reset.
 */
package de.fenvonia.callabike.remote;

import android.net.Uri;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * RemoteController is a global class to allow other remote applications to use CallABike.
 *
 */
public class RemoteController {

    /**
     * Stays null until Init runs.
     */
    public static RemoteController current;
    public static boolean remoteInvocation;
    protected App application;
    private RemoteControl remoteControl;

    public RemoteController() {
    }

    RemoteController(App application) {
        this.application = application;
    }

    public static void Init(App application) {
        current = new RemoteController(application);
    }

    /**
     * @param remoteApplicationUri
     * @return true if the Uri was parsed successfully in any way.
     */
    public boolean checkRemoteControl(Uri remoteApplicationUri, String scheme) {
        boolean remoteControlled = false;

        // A null URI returns false but keeps any previously parsed control.
        if (remoteApplicationUri == null) {
            return false;
        }

        try {
            // A wrong scheme, an unknown action or a parse error all replace the previous control
            // with null, so no stale link stays active.
            remoteControl = RemoteControl.extractRemoteControl(remoteApplicationUri, scheme);
        } catch (NullPointerException | NumberFormatException e) {
            // search without lat/lon, or not numbers
            remoteControl = null;
        }
        remoteControlled = remoteControl != null;
        return remoteControlled;
    }

    public void resetRemoteControl() {
        remoteControl = null;
    }

    public String remoteApplicationName() {
        return RemoteControl.callback;
    }

    /**
     * @return true iff RemoteControl is present and has any credentials.
     */
    public boolean hasCredentials() {
        if (remoteControl == null) {
            return false;
        } else {
            return remoteControl.hasCredentials();
        }
    }

    private String dateString(Calendar time) {
        return new SimpleDateFormat("EE dd/mm/yy hh:mm a").format(time);
    }

    public Uri rentCallback(String content) {
        String encoded = Uri.encode(content);

        String callback = RemoteControl.callback
                + "://callabike/success/true/text/" + encoded;

        TraceLog.Log("uri", callback);

        return Uri.parse(callback);
    }

    public String getCallback() {
        return RemoteControl.callback;
    }

    public RemoteControl getRemoteControl() {
        return remoteControl;
    }

    public boolean remoteControlled() {
        return remoteControl != null;
    }

    /**
     * Each of these queries is false when no control is held; otherwise it defers to the subclass
     * override.
     */
    public boolean needsLogin() {
        return remoteControl != null && remoteControl.needsLogin();
    }

    public boolean remoteControlledSearch() {
        return remoteControl != null && remoteControl.isSearch();
    }

    public boolean remoteControlledRent() {
        return remoteControl != null && remoteControl.isRent();
    }

    public boolean remoteControlledRentings() {
        return remoteControl != null && remoteControl.isRentings();
    }
}
