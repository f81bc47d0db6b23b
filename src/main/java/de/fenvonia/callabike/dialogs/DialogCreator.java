/*
 * Builds AlertDialogs for location and permission problems through DialogFactory and returns them
 * unshown. The two location dialogs share one builder that differs only in message and sends the
 * user to the location settings through IntentStarter. The permission settings dialog opens the
 * app's own details screen, and the rationale dialog forwards the user's choice to a
 * PermissionsDispatcher request.
 */
package de.fenvonia.callabike.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.util.DialogFactory;

import permissions.dispatcher.PermissionRequest;

/**
 * Location and permission dialogs; the caller shows them. The settings buttons open the system
 * screens themselves, so the dialogs work on every activity.
 */
public class DialogCreator {

    public static AlertDialog createLocationDialog(Activity activity) {
        return createLocationSettingsDialog(activity, R.string.dialog_location_message);
    }

    /**
     * Differs from createLocationDialog only in its message text.
     */
    public static AlertDialog createGPSLocationDialog(Activity activity) {
        return createLocationSettingsDialog(activity, R.string.dialog_gps_message);
    }

    /**
     * The activity is captured by the button listener, so it is still used when the button is
     * clicked, not only while building.
     */
    private static AlertDialog createLocationSettingsDialog(final Activity activity, int message) {
        return DialogFactory.getDialogBuilder(activity)
                .setTitle(R.string.dialog_location_title)
                .setMessage(message)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.dialog_settings_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentStarter.startLocationSettings(activity);
                    }
                })
                .create();
    }

    public static AlertDialog createPermissionsSettingsDialog(final Activity activity) {
        return DialogFactory.getDialogBuilder(activity)
                .setTitle(R.string.dialog_permission_title)
                .setMessage(R.string.dialog_permission_settings_message)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.dialog_settings_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // "package:" plus the name from getPackageName() makes the details screen
                        // open on this app's entry.
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        // Started from the activity itself, so the settings screen opens on top of
                        // it.
                        activity.startActivity(intent);
                    }
                })
                .create();
    }

    /**
     * Not cancelable, so the request always gets its answer.
     */
    public static AlertDialog createPermissionRationalDialog(Context context, final PermissionRequest request) {
        // Both buttons answer the request: Cancel calls cancel(), and OK calls proceed(), which
        // lets PermissionsDispatcher go on to ask for the permission.
        return DialogFactory.getDialogBuilder(context)
                .setTitle(R.string.dialog_permission_title)
                .setMessage(R.string.dialog_permission_rationale_message)
                .setCancelable(false)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .create();
    }
}
