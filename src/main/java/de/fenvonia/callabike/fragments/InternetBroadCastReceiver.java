/*
 * Receives a connectivity broadcast once and then unregisters itself from LocalBroadcastManager.
 * If the intent carries a non-empty "ID" extra and a NetworkInfo in CONNECTED state, it sends a
 * local ACTION_LOAD_BOOKINGS broadcast so that listeners reload bookings.
 */
package de.fenvonia.callabike.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class InternetBroadCastReceiver extends BroadcastReceiver {

    public void sendLoadBookingsIntent(Context context) {
        Intent msgRcv = new Intent();
        // Listeners must register for exactly this action string to receive the reload request.
        msgRcv.setAction("de.callabike.ACTION_LOAD_BOOKINGS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgRcv);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getExtras().getString("ID");
        Log.d("app", "Network connectivity change " + id + " = id" + intent.getAction());
        // Unregistering on the first event, whatever its outcome, means each registration handles
        // exactly one broadcast.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        //Network Details from intent

        if (intent.getExtras() != null && !"".equals(id)) {
            NetworkInfo ni = null;
            ni = (NetworkInfo) intent.getExtras().get("networkInfo");

            // Only the CONNECTED state triggers a reload; connecting or disconnected states are
            // ignored.
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                Log.i("app", "Network " + ni.getTypeName() + " connected");
                sendLoadBookingsIntent(context);
            }
        }
        // The noConnectivity flag is only logged and does not change what the receiver does.
        if (intent.getExtras().getBoolean("noConnectivity", Boolean.FALSE) == true) {
            Log.d("app", "There's no network connectivity");
        }
    }
}
