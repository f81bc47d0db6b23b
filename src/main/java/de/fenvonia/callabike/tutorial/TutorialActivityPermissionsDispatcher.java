/*
 * Guards TutorialActivity's location lookup with the fine location permission. If the permission
 * is held, the check calls the activity at once; otherwise it shows the activity's rationale
 * dialog or asks the system directly. The activity forwards the system's answer to
 * onRequestPermissionsResult, which resumes the lookup when access is granted. Request code 1
 * links each request to its result.
 */
package de.fenvonia.callabike.tutorial;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ConstantConditions")
final class TutorialActivityPermissionsDispatcher {
    private static final int REQUEST_ACTONLOCATIONPERMISSIONGRANTED = 1;

    private static final String[] PERMISSION_ACTONLOCATIONPERMISSIONGRANTED = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private TutorialActivityPermissionsDispatcher() {
    }

    static void actOnLocationPermissionGrantedWithPermissionCheck(TutorialActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
            target.actOnLocationPermissionGranted();
        } else {
            // The rationale dialog gets a request object whose proceed asks the system for the
            // permission.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
                target.showExplainDialog(new TutorialActivityActOnLocationPermissionGrantedPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_ACTONLOCATIONPERMISSIONGRANTED, REQUEST_ACTONLOCATIONPERMISSIONGRANTED);
            }
        }
    }

    static void onRequestPermissionsResult(TutorialActivity target, int requestCode,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACTONLOCATIONPERMISSIONGRANTED:
                // Resumes the lookup only when every entry in grantResults is granted; a denial
                // leaves it undone.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.actOnLocationPermissionGranted();
                }
                break;
            default:
                break;
        }
    }

    private static final class TutorialActivityActOnLocationPermissionGrantedPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale dialog doesn't keep the activity alive; proceed does
         * nothing once the activity is gone.
         */
        private final WeakReference<TutorialActivity> weakTarget;

        private TutorialActivityActOnLocationPermissionGrantedPermissionRequest(TutorialActivity target) {
            this.weakTarget = new WeakReference<TutorialActivity>(target);
        }

        @Override
        public void proceed() {
            TutorialActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_ACTONLOCATIONPERMISSIONGRANTED, REQUEST_ACTONLOCATIONPERMISSIONGRANTED);
        }

        @Override
        public void cancel() {
        }
    }
}
