/*
 * Runs a fragment action that needs fine location only once that permission is held. The check
 * method either calls the action at once, or stores a pending request and then shows a rationale
 * or asks the system. onRequestPermissionsResult later grants that pending request or reports the
 * denial, and then clears it. The pending request holds the fragment weakly and the map strongly.
 */
package de.fenvonia.callabike.fragments;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AbstractSearchFragmentPermissionsDispatcher {
  private static final int REQUEST_ACTONLOCATIONPERMISSIONGRANTED = 0;

  private static final String[] PERMISSION_ACTONLOCATIONPERMISSIONGRANTED = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  /**
   * Static, so it is shared by all fragments; a second check made before the first result arrives
   * replaces the earlier pending request.
   */
  private static GrantableRequest PENDING_ACTONLOCATIONPERMISSIONGRANTED;

  private AbstractSearchFragmentPermissionsDispatcher() {
  }

  static void actOnLocationPermissionGrantedWithPermissionCheck(
      @NonNull AbstractSearchFragment target, @NonNull GoogleMap map) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
      target.actOnLocationPermissionGranted(map);
    } else {
      PENDING_ACTONLOCATIONPERMISSIONGRANTED = new AbstractSearchFragmentActOnLocationPermissionGrantedPermissionRequest(target, map);
      // The rationale dialog receives the request so it can call proceed to ask the system, or
      // cancel to report a denial.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
        target.showExplainDialog(PENDING_ACTONLOCATIONPERMISSIONGRANTED);
      } else {
        target.requestPermissions(PERMISSION_ACTONLOCATIONPERMISSIONGRANTED, REQUEST_ACTONLOCATIONPERMISSIONGRANTED);
      }
    }
  }

  static void onRequestPermissionsResult(@NonNull AbstractSearchFragment target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ACTONLOCATIONPERMISSIONGRANTED:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_ACTONLOCATIONPERMISSIONGRANTED != null) {
          PENDING_ACTONLOCATIONPERMISSIONGRANTED.grant();
        }
      } else {
        // After a denial, no rationale being due is treated as the user having chosen not to be
        // asked again, which gets its own message.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ACTONLOCATIONPERMISSIONGRANTED)) {
          target.showNeverAskForLocation();
        } else {
          target.showDeniedForLocation();
        }
      }
      // Cleared after either outcome so that a later result with the same code cannot re-run an
      // old action.
      PENDING_ACTONLOCATIONPERMISSIONGRANTED = null;
      break;
      default:
      break;
    }
  }

  private static final class AbstractSearchFragmentActOnLocationPermissionGrantedPermissionRequest implements GrantableRequest {
    private final WeakReference<AbstractSearchFragment> weakTarget;

    private final GoogleMap map;

    private AbstractSearchFragmentActOnLocationPermissionGrantedPermissionRequest(
        AbstractSearchFragment target, GoogleMap map) {
      this.weakTarget = new WeakReference<>(target);
      this.map = map;
    }

    @Override
    public void proceed() {
      // If the fragment has already been garbage collected, each of these callbacks does nothing.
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
      target.actOnLocationPermissionGranted(map);
    }
  }
}
