/*
 * Checks Google Play for app updates and drives the immediate update flow on a CABBaseActivity.
 * checkForInAppUpdates starts a fresh immediate update when one is available and its version code
 * reaches MIN_APING_VERSION, while checkResumeState resumes an immediate update the app already
 * started. Both run only when the check_for_aping_update resource is true and the API level is at
 * least 21. Both query update info asynchronously and hand off to the private helper, which passes
 * APP_UPDATE_REQUEST_CODE so the activity can recognise the flow's result.
 */
@file:JvmName("InAppUpdateUtilsKt")

package de.fenvonia.callabike.util

import android.app.Activity
import android.os.Build
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task
import de.fenvonia.callabike.CABBaseActivity
import de.fenvonia.callabike.R

fun CABBaseActivity.checkForInAppUpdates() {

    if (resources.getBoolean(R.bool.check_for_aping_update)
        && Build.VERSION.SDK_INT >= 21
    ) {
        val appUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
        // The listener fires only on a successful query, so a failed query starts no update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) &&
                appUpdateInfo.availableVersionCode() >= InAppUpdateUtils.MIN_APING_VERSION
            ) {
                // Example: an available version code of 5000001 passes the threshold of 5000000,
                // while 4999999 is skipped.
                startUpdateFlowForResult(
                    appUpdateManager,
                    appUpdateInfo,
                    this)
            }
        }
    }
}

fun CABBaseActivity.checkResumeState() {


    if (resources.getBoolean(R.bool.check_for_aping_update)
        && Build.VERSION.SDK_INT >= 21
    ) {
        val appUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
        // No version threshold applies here, so an update already in progress is resumed whatever
        // its version code.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                startUpdateFlowForResult(
                    appUpdateManager,
                    appUpdateInfo,
                    this)
            }
        }
    }
}

private fun startUpdateFlowForResult(
    appUpdateManager: AppUpdateManager,
    appUpdateInfo: AppUpdateInfo,
    activity: Activity
) {
    appUpdateManager.startUpdateFlowForResult(
        appUpdateInfo,
        AppUpdateType.IMMEDIATE,
        activity,
        InAppUpdateUtils.APP_UPDATE_REQUEST_CODE)
}
