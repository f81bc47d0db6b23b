/*
 * Runs an action on the search fragment's map only after fine location access is granted. It
 * requests the permission and handles the rationale, denial and never-ask-again outcomes.
 * actOnLocationPermissionGrantedWithCheck either acts at once or stores a pending request and asks
 * the user. onRequestPermissionsResult receives the result for request code 0, then grants the
 * pending request or reports denial through the fragment. The pending request lives in a static
 * field shared by all fragment instances, so a newer check replaces an older one.
 */
package de.fenvonia.callabikecore.fragments;

import com.google.android.gms.maps.GoogleMap;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AbstractSearchFragmentPermissionsDispatcher {
    private static final int REQUEST_ACTONLOCATIONPERMISSIONGRANTED = 0;

    private static final String[] PERMISSION_ACTONLOCATIONPERMISSIONGRANTED = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private static GrantableRequest PENDING_ACTONLOCATIONPERMISSIONGRANTED = null;

    private AbstractSearchFragmentPermissionsDispatcher() {
    }

    static void actOnLocationPermissionGrantedWithCheck(AbstractSearchFragment target, GoogleMap map) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
            target.actOnLocationPermissionGranted(map);
        } else {
            // Stored before asking so that the explain dialog's proceed or cancel, and the later
            // permission result, all act on the same map.
            PENDING_ACTONLOCATIONPERMISSIONGRANTED  = new ActOnLocationPermissionGrantedPermissionRequest(target, map);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
                // The fragment's explain dialog receives the pending request: its proceed triggers
                // the system permission request, and its cancel reports denial.
                target.showExplainDialog(PENDING_ACTONLOCATIONPERMISSIONGRANTED);
            } else {
                target.requestPermissions(PERMISSION_ACTONLOCATIONPERMISSIONGRANTED, REQUEST_ACTONLOCATIONPERMISSIONGRANTED);
            }
        }
    }

    static void onRequestPermissionsResult(AbstractSearchFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACTONLOCATIONPERMISSIONGRANTED:
                // With a target SDK below 23, permissions are fixed at install time, so the grant
                // results are not consulted. This path breaks out early and leaves the pending
                // request in place.
                if (PermissionUtils.getTargetSdkVersion(target .getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
                    target.showDeniedForLocation();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if( PENDING_ACTONLOCATIONPERMISSIONGRANTED != null)
                        PENDING_ACTONLOCATIONPERMISSIONGRANTED.grant();
                } else {
                    // If the system will no longer show a rationale after a denial, the user has
                    // chosen never to be asked again, so a different message is shown.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }

                // Cleared after each handled result so a later result cannot re-grant a stale map
                // action.
                PENDING_ACTONLOCATIONPERMISSIONGRANTED = null;
                break;
            default:
                break;
        }
    }

    private static final class ActOnLocationPermissionGrantedPermissionRequest implements GrantableRequest {
        /**
         * Held weakly so a pending request does not keep a destroyed fragment alive; each method
         * returns silently once the fragment has been collected.
         */
        private final WeakReference<AbstractSearchFragment> weakTarget;
        private final GoogleMap map;

        private ActOnLocationPermissionGrantedPermissionRequest(AbstractSearchFragment target, GoogleMap map) {
            this.weakTarget = new WeakReference<AbstractSearchFragment>(target);
            this.map = map;
        }

        @Override
        public void proceed() {
            AbstractSearchFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_ACTONLOCATIONPERMISSIONGRANTED, REQUEST_ACTONLOCATIONPERMISSIONGRANTED);
        }

        @Override
        public void cancel() {
            AbstractSearchFragment target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }

        @Override
        public void grant() {
            AbstractSearchFragment target = weakTarget.get();
            if (target == null) return;
            target.actOnLocationPermissionGranted(this.map);
        }
    }
}
