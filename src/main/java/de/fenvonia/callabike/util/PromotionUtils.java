/*
 * Decides whether a promotion dialog is shown. showPromoDialog parses the promotion start and end
 * times, builds a language-specific landing URL, and packs both with a per-version display limit
 * into a PromotionConfig. PromotionDialogFragment then makes the final decision, checking the
 * app's shared preferences.
 */
package de.fenvonia.callabike.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.config.PromotionConfig;
import de.fenvonia.callabike.dialogs.PromotionDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public final class PromotionUtils {

    private PromotionUtils() {}

    private static boolean showPromoDialog(Activity activity, FragmentManager fm,
            String startDateString, String endeDateString, int promoId, String promoURL,
            int countLimit, String prefString, String currentVersion) {

        Date startDate = null;
        Date endDate = null;

        // Both times must use the pattern year-month-day hours:minutes:seconds and are read in the
        // default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);

        try {
            startDate = dateFormatter.parse(startDateString);
            endDate = dateFormatter.parse(endeDateString);
        } catch (ParseException e) {
            // If either parse fails, endDate and possibly startDate stay null, so the method
            // returns false without showing anything.
            Timber.e(e);
        }

        if (startDate != null && endDate != null) {
            Log.d("PromotionDialog", "2 : configuring Promotion dialog");

            String landUrl = promoURL;

            // German-language devices get index_de.html, all others index_en.html, appended to
            // promoURL directly with no separator added.
            if (Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage())) {
                landUrl += "index_de.html";
            } else {
                landUrl += "index_en.html";
            }

            // Start and end are passed on as epoch milliseconds.
            Pair<Long, Long> startEndDatesPair = new Pair<>(startDate.getTime(), endDate.getTime());

            PromotionConfig config = new PromotionConfig(landUrl, startEndDatesPair, promoId,
                    prefString, false);
            config.setCountRestriction(currentVersion, countLimit);

            PromotionDialogFragment promoDialog =
                    PromotionDialogFragment.newInstance(config);

            SharedPreferences preferences = activity.getSharedPreferences(
                    activity.getString(R.string.pref_filename), Context.MODE_PRIVATE);

            // Returns whether showIfAllowed, working against the preferences file named by
            // pref_filename, decided to show the dialog.
            return promoDialog.showIfAllowed(preferences, fm, activity);
        }
        return false;
    }
}
