/*
 * Fetches a bike's details asynchronously and shows a rent-info dialog for it. getBikeInfo starts
 * a service call and registers a one-shot local broadcast receiver whose action is the call's
 * string form. When the reply arrives, the receiver parses the first SOAP property into a Bike or
 * passes the result code to an error callback. showRentInfoDialog sends that success path to
 * showDialog and the error path to the activity's handleErrorCases. showDialog builds the dialog
 * on the UI thread and picks its text by bike version.
 */
package de.fenvonia.callabike.apiclient.lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import de.fenvonia.callabike.CABBaseActivity
import de.fenvonia.callabike.R
import de.fenvonia.callabike.apiclient.data.Bike
import de.fenvonia.callabike.nav.IntentStarter
import de.fenvonia.callabike.util.DialogFactory
import org.fenvonia.ksoap2.serialization.SoapObject

private fun getBikeInfo(bikeNr: String,
                               context: Context,
                               successCallback: (Bike) -> Unit,
                               errorCallback: (Int, Intent, Int) -> Unit
) {
  val bikeInfoCall = CABServiceHelper.current()
      .getBikeInfo(bikeNr)
  val getBikeInfoReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context, intent: Intent) {
      // The receiver removes itself first, so this receiver handles at most one broadcast.
      LocalBroadcastManager.getInstance(receiverContext).unregisterReceiver(this)
      // A missing RESULT_CODE defaults to -1.
      val errorCode = intent.getIntExtra("RESULT_CODE", -1)
      if (errorCode != CABService.REQUEST_SUCCEEDED) {
        errorCallback(errorCode, intent, -1)
        return
      }
      try {
        val result = CABServiceHelper.current().retrieveResult(bikeInfoCall)
        val info = (SoapObject.parseResponse(
          result).getProperty(0) as SoapObject)
        val bike = Bike(info)
        successCallback(bike)
      } catch (e: Exception) {
        errorCallback(errorCode, intent, -1)
      }
    }
  }
  val filter = IntentFilter(bikeInfoCall.toString())
  LocalBroadcastManager.getInstance(context).registerReceiver(getBikeInfoReceiver, filter)
}

fun showRentInfoDialog(bikeNr: String, openingCode: String,
                       activity: CABBaseActivity,
                       neutralText: String?
) {
  getBikeInfo(bikeNr, activity, {
    showDialog(it, openingCode, activity, neutralText)
  }, { resultCode, intent, requestId ->
    activity.handleErrorCases(resultCode, intent, requestId)
  })
}

private fun showDialog(
        bike: Bike, openingCode: String,
        activity: CABBaseActivity,
        neutralText: String?) {
  activity.runOnUiThread {
    val dialogBuilder = DialogFactory.getDialogBuilder(activity)
    val title: String
    val text: String

    // Bikes that are not version 2 get a title with the opening code inserted, e.g. code "1234"
    // formatted into rented_bike_title_other, while version 2 uses fixed strings.
    if (bike.version != 2) {
      val titleReference = activity.getString(R.string.rented_bike_title_other)
      title = String.format(titleReference, openingCode)
      text = activity.getString(R.string.rented_bike_text_other)
    } else {
      title = activity.getString(R.string.rented_bike_title_v2)
      text = activity.getString(R.string.rented_bike_text_v2)
    }
    dialogBuilder.setTitle(title)
    dialogBuilder.setMessage(text)
    dialogBuilder.setNeutralButton(neutralText
    ) { dialog: DialogInterface, _: Int ->
      dialog.dismiss()
      IntentStarter.startLocationSettings(activity)
    }
    dialogBuilder.setPositiveButton(R.string.ok_label
    ) { dialog: DialogInterface, _: Int ->
      activity.showBookingList()
      dialog.dismiss()
    }
    dialogBuilder.create().show()
    // On the success path, the progress dialog is hidden here, after the result dialog is shown.
    activity.hideProgressDialog()
  }
}
