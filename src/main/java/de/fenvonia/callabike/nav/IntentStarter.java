/*
 * Static helpers that build an Intent and start the matching screen or app for a caller: the
 * damage-report web view, login, tutorial, the main screen, a browser, location settings, a
 * prefilled support mail and a call-in link. Each method builds its own Intent and starts it at
 * once, so no state is kept between calls. Some starts guard against a missing handler by catching
 * ActivityNotFoundException or by checking resolveActivity first. The others let that exception
 * reach the caller.
 */
package de.fenvonia.callabike.nav;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.constants.IntentKeys;
import de.fenvonia.callabike.tutorial.TutorialActivity;
import de.fenvonia.callabike.ui.LoginActivity;
import de.fenvonia.callabike.ui.ReportDamageWebActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class to start other Activities (views)
 *
 */
public final class IntentStarter {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private IntentStarter() {
    }

    /**
     * ReportDamage is done in a WebView.
     *
     * @param bikeNr The bike ot report damage about
     * @param activity Calling activity
     */
    public static void startReportDamage(String bikeNr, Activity activity) {
        Intent intent = new Intent(activity, ReportDamageWebActivity.class);

        // With a null bikeNr the web view opens with neither the bike number nor the frombooking
        // flag set.
        if (bikeNr != null) {
            intent.putExtra("de.fenvonia.callabike.ui.ReportDamageWebActivity.bikeNr", bikeNr);
            intent.putExtra("frombooking", true);
        }
        activity.startActivity(intent);
    }

    public static void startLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);

        // The caller's canonical class name tells the login screen which screen opened it; Java
        // returns null here for anonymous or local classes.
        intent.putExtra(IntentKeys.CALLER.name(), activity.getClass().getCanonicalName());
        activity.startActivity(intent);
    }

    public static void startTutorialActivity(Activity activity) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        activity.startActivity(intent);
    }

    public static void startMainActivity(Activity activity) {
        String launchIntent = activity.getString(R.string.intent_launch);
        // The launch action comes from a string resource. When it is empty no activity starts, but
        // the fade transition below is still applied.
        if (launchIntent.length() > 0) {
            Intent intent = new Intent(launchIntent);
            // NEW_TASK together with CLEAR_TASK removes the current task's activities, so the main
            // screen becomes the only root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Opens the given url in a browser.
     *
     * @param url Url to open in Browser
     * @return Success (true) if the url has been opened
     */
    public static boolean startBrowserIntent(Activity activity, String url) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Returns false instead of throwing when no installed app can view the URI.
        try {
            activity.startActivity(browserIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void startLocationSettings(Activity activity) {
        try {
            // Only the first start is guarded; if the general settings screen is also missing, the
            // exception propagates.
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e2) {
            // fall back to the general settings screen
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Relies on App.getAppContext returning the App instance, otherwise the cast throws
     * ClassCastException.
     */
    private static final App getCABApplication() {
        return (App) App.getAppContext();
    }


    /**
     * Recipient, subject and cc are parsed from the mailto string. The body is the email_body
     * template filled with five values in order: app version info, Android release, Play services
     * availability text, device model and the current time.
     */
    public static void mailTo(Context ctx, String mailto) {
        MailTo mt = MailTo.parse(mailto);
        Intent msg = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto: data URI limits ACTION_SENDTO to email apps, while the addresses travel
        // in the extras.
        Uri data = Uri.parse("mailto:");
        msg.setData(data);
        msg.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        msg.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        msg.putExtra(Intent.EXTRA_CC, mt.getCc());
        // german timezone for everything
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int googlePlayAvailable = instance.isGooglePlayServicesAvailable(ctx);
        // Only SUCCESS counts as available; any other result picks the unavailable text.
        boolean googleApiAvailable = (googlePlayAvailable == ConnectionResult.SUCCESS);

        String[] params = {getCABApplication().versionInfoString(), Build.VERSION.RELEASE, googleApiAvailable ? ctx.getResources().getString(R.string.email_available) : ctx.getResources().getString(R.string.email_unavailable), Build.MODEL, sdf.format(new Date())};
        msg.putExtra(Intent.EXTRA_TEXT, ctx.getResources()
                .getString(R.string.email_body, params));

        // If no email app resolves, the method returns without any feedback.
        if (msg.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(msg);
        }
    }

    /**
     * A null URI is ignored. The ACTION_VIEW start is not guarded against a missing handler.
     */
    private static void callIn(Context ctx, Uri callUri) {
        if (callUri == null) {
            return;
        }
        Intent msg = new Intent(Intent.ACTION_VIEW);
        msg.setData(callUri);
        ctx.startActivity(msg);
    }

    public static void callIn(Context ctx, String phone) {

        // The phone number is appended to the resource prefix as given, without encoding.
        Uri callUri = Uri.parse(ctx.getString(R.string.callin) + phone);
        callIn(ctx, callUri);
    }
}
