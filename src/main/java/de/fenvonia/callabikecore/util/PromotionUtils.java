/*
 * Configures and shows an info dialog that opens a news URL. It is gated by a boolean resource and
 * a fixed start and end time. A PromotionConfig carries the time window, a repeat interval, a
 * last-display key and a display-count key with a limit of 2. The final show call receives the
 * app's shared preferences, the fragment manager and the activity.
 */
package de.fenvonia.callabikecore.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.util.Log;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.config.PromotionConfig;
import de.fenvonia.callabikecore.dialogs.PromotionDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PromotionUtils
{
    private PromotionUtils()
    {
    }
    
    public static DialogFragment showStadtRadInformation(Activity activity, FragmentManager fm)
    {
        PromotionDialogFragment promotionDialog = null;

        String frankfurtPromotionStartDate = "2017-08-28 00:00:01";
        String frankfurtPromotionEndDate = "2017-09-16 00:00:01";
        // 86,400,000 ms = 24 × 60 × 60 × 1000.
        int timeFrequencyInMs = 86400000; //once per day
        String popupURL = "https://news.bikerental.example/de/news/91/voruebergehende-einschraenkung-bei-stadtrad-hamburg";

        // The times are parsed with the German locale in the device's default time zone, so the
        // window boundaries follow that zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);

        Date startDate = null;
        Date endDate = null;
        try {
            startDate = df.parse(frankfurtPromotionStartDate);
            endDate = df.parse(frankfurtPromotionEndDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This flag and both parse results form the gate: if either date is null or the flag is
        // false, no dialog is built and null is returned.
        boolean EMPromoEnable = activity.getResources().getBoolean(R.bool.EMpromo);


        if (startDate != null && endDate != null && EMPromoEnable)
        {
            Log.d("PromotionDialog", "2 : configuring Promotion dialog");

            // The window is passed as epoch milliseconds, start first.
            Pair<Long, Long> timeFrame = new Pair<>(startDate.getTime(), endDate.getTime());
            PromotionConfig promotionConfig = new PromotionConfig(popupURL, timeFrame,
                    timeFrequencyInMs, "STADTRAD_DIALOG_LAST_DISPLAY", true);

            // This key is separate from the last-display key above, and 2 is the count limit
            // passed along with it.
            promotionConfig.setCountRestriction("STADTRAD_DIALOG_DISPLAY_COUNT", 2);

            promotionDialog = PromotionDialogFragment.newInstance(promotionConfig);

            SharedPreferences preferences = activity.getSharedPreferences(
                    activity.getString(R.string.pref_filename), Context.MODE_PRIVATE);

            // The fragment is returned whatever this call does, so a non-null result alone does
            // not mean the dialog appeared.
            promotionDialog.showIfAllowed(preferences, fm, activity);
        }

        return promotionDialog;
    }
}
