/*
 * Holds the RemoteControl parsed from the latest deep link and answers questions about it for the
 * rest of the app. Init sets the static current instance. checkRemoteControl must run before the
 * query methods, which treat a null remoteControl as not remote-controlled, and resetRemoteControl
 * clears it again.
 */
package de.fenvonia.callabikecore.remote;

import android.net.Uri;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabikecore.CABCoreApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RemoteController {

    protected CABCoreApplication application;

    public static RemoteController current = null;
    /**
     * Set by RemoteControlActivity before it forwards a deep link; nothing in this class clears
     * it.
     */
    public static boolean remoteInvocation = false;

    private RemoteControl remoteControl;

    public RemoteController() {
    }

    RemoteController(CABCoreApplication application) {
        this.application = application;
    }

    public static void Init(CABCoreApplication application) {
        current = new RemoteController(application);
    }

    public boolean checkRemoteControl(Uri uri, String deepLinkScheme) {
        if (uri == null) {
            return false;
        }
        try {
            remoteControl = RemoteControl.extractRemoteControl(uri, deepLinkScheme);
        } catch (NullPointerException | NumberFormatException e) {
            // search without lat/lon, or not numbers
            remoteControl = null;
        }
        if (remoteControl == null) {
            return false;
        }
        return true;
    }

    public void resetRemoteControl() {
        remoteControl = null;
    }

    public String remoteApplicationName() {
        // callback is static, so this reads the host of the last parsed Uri even after
        // resetRemoteControl, without a NullPointerException from the null reference.
        return remoteControl.callback;
    }

    public boolean hasCredentials() {
        return (remoteControl == null) ? false : remoteControl.hasCredentials();
    }

    private String dateString(Calendar date) {
        SimpleDateFormat formatter = new SimpleDateFormat("EE dd/mm/yy hh:mm a");
        String result = formatter.format(date);

        return result;
    }

    public Uri rentCallback(String rentInfo) {
        String encodedInfo = Uri.encode(rentInfo);
        String uriString = new StringBuilder().append(remoteControl.callback).append("://callabike/success/true/text/").append(encodedInfo).toString();
        TraceLog.Log("uri", uriString);
        return Uri.parse(uriString);
    }

    public String getCallback() {
        return remoteControl.callback;
    }

    public RemoteControl getRemoteControl() {
        return remoteControl;
    }

    public boolean remoteControlled() {
        return remoteControl != null;
    }
    public boolean needsLogin() {
        // Each query returns false while nothing is parsed, so callers need not check
        // remoteControlled first.
        return (remoteControl != null) && remoteControl.needsLogin();
    }

    public boolean remoteControlledSearch() {
        return (remoteControl != null) && remoteControl.isSearch();
    }

    public boolean remoteControlledRent() {
        return (remoteControl != null) && remoteControl.isRent();
    }

    public boolean remoteControlledRentings() {
        return (remoteControl != null) && remoteControl.isRentings();
    }
}
