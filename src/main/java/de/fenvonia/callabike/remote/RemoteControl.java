package de.fenvonia.callabike.remote;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.seltetec.core.DateUtils;
import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.util.TimeoutHolder;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import timber.log.Timber;

/**
 * The RemoteControl captures information needed by a remote intent:
 * <ul>
 * <li>
 * The application to notify on completion.
 * </li>
 * <li>Authentication information needed</li>
 * <li>Parameter for the action: bike number, location, rental history, ...</li>
 * </ul>
 */
public class RemoteControl {
    /**
     * The callback intent on success and failures.
     */
    protected static String callback;
    /**
     * action part of the URL.
     */
    static String action;
    /**
     * Extracted from remote control.
     */
    protected String phoneNr = "";
    protected String accountNr = "";
    protected String password = "";

    protected RemoteControl() {
    }

    protected RemoteControl(Uri url) {
    }

    public static RemoteControl extractRemoteControl(Uri url, String scheme) {

        if (url.getScheme() == null || !url.getScheme().equalsIgnoreCase(scheme)) {
            return null;
        }
        Set<String> args = url.getQueryParameterNames();
        List<String> segments = url.getPathSegments();
        ListIterator<String> segmentIter = segments.listIterator();
        if (!segmentIter.hasNext() && args.size() == 0) {
            return null;
        }

        // callback and action are static, so every parse overwrites them for all instances. This
        // happens even when null is returned afterwards.
        callback = url.getHost();
        action = extractAction(url);
        if (action == null) {
            Log.e("remote", url.toString());
            return null;
        }
        RemoteControl control = null;

        // Actions match case-insensitively. "rentbike" differs from "rent" only by recording the
        // commission partner.
        if (action.equalsIgnoreCase("search")) {
            control = new RemoteSearch();
            // The base-class extract methods return values that are discarded here. Subclass
            // overrides keep them in fields.
            control.extractSpecificParameters(url);
        } else if (action.equalsIgnoreCase("rentbike")) {
            control = new RemoteRent();
            control.extractBikeNr(url);
            control.extractReturnToActivity(url);
            control.extractCommissionPartner(url);
        } else if (action.equalsIgnoreCase("rent")) {
            control = new RemoteRent();
            control.extractBikeNr(url);
            control.extractReturnToActivity(url);
        } else if (action.equalsIgnoreCase("rentings")) {
            control = new RemoteRentings();
        }

        return control;
    }

    /**
     * The action is the path without its leading slash, or the host if the path is empty.
     *
     * @return The Action extracted
     */
    protected static String extractAction(Uri url) {
        Uri uri = Uri.parse(url.toString());

        // Example: path "/rent" becomes "rent". "/a/b" becomes "a/b", which matches no action. The
        // encoded form keeps percent escapes.
        String action = url.getEncodedPath();
        Log.i("action", "action string " + uri.getPath());
        if (action.length() == 0) {
            action = url.getHost();
        } else {
            action = (String) action.subSequence(1, action.length());
        }
        Log.i("action", "action string " + action);
        return action;
    }

    protected String extractBikeNr(Uri uri) {
        String bikeNr = uri.getQueryParameter("bike");
        Log.i("bike", "bikenr" + bikeNr);
        return bikeNr;
    }

    protected Boolean extractReturnToActivity(Uri url) {
        String retParam = url.getQueryParameter("return");
        // Only the exact lowercase "true" counts. Anything else, or a missing parameter, gives
        // false.
        if (retParam != null && retParam.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    protected TimeoutHolder<String> extractCommissionPartner(Uri url) {

        String commissionPartner = url.getQueryParameter("commissionPartner");
        if (commissionPartner == null || commissionPartner.isEmpty()) {
            // A missing or empty parameter is reported as "unknown". An analytics event is sent on
            // every call.
            commissionPartner = "unknown";
        }
        AnalyticsStaticInjectionTarget.getAnalytics().sendEvent("DeepLink", commissionPartner);
        return new TimeoutHolder<String>(commissionPartner);
    }

    public String phoneNr() {
        return phoneNr;
    }

    public String accountNr() {
        return accountNr;
    }

    public String password() {
        return password;
    }

    /**
     * @return true if we have any authentication information for a login.
     */
    public boolean hasCredentials() {
        return (!TextUtils.isEmpty(accountNr) || !TextUtils.isEmpty(phoneNr)) && !TextUtils.isEmpty(password);
    }

    /**
     * "-" and empty segments act as placeholders and read as null. The iterator still advances
     * past them.
     */
    protected String nextSegment(ListIterator<String> segmentIter) {
        String segment = null;

        if (segmentIter.hasNext()) {
            segment = segmentIter.next();
            if (segment.equals("-") || segment.length() == 0) {
                segment = null;
            }
        }
        return segment;
    }

    /**
     * We started with the scheme
     *
     * @param segments
     */
    protected void extractParameters(ListIterator<String> segments) {

        if (!segments.hasNext()) {
            return;
        }
        // The first path segment overrides the callback taken from the host.
        callback = segments.next();

        extractCredentials(segments);
    }

    /**
     * URL only uses 3 parameter and only one authentication entry.
     *
     * @param segments Next segment to process
     */
    protected void extractCredentials(ListIterator<String> segments) {

        if (!segments.hasNext()) {
            return;
        }

        // Positional layout: key, value, password. An unknown key still stores its value as the
        // phone number.
        String parameter = nextSegment(segments);
        if (parameter == null) {
            return;
        }

        String value = nextSegment(segments);

        // ordered by my preference
        if (parameter.equalsIgnoreCase("userid")) {
            accountNr = value;
        } else if (parameter.equalsIgnoreCase("phone")) {
            phoneNr = value;
        } else {
            TraceLog.Log("auth", "no valid key type -" + parameter + "-");
            // but, just in case take the next value.
            phoneNr = value;
        }
        password = nextSegment(segments);
    }

    protected LatLng extractLocation(Uri url) {
        String lat = url.getQueryParameter("lat");
        String lon = url.getQueryParameter("lon");
        // A missing lat or lon makes parseDouble throw NullPointerException. Non-numeric text
        // throws NumberFormatException.
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    /**
     * Transform formatted data from remote application.
     */
    protected Calendar parseDate(String _date) {
        // An empty string gives null. A string that fails to parse is logged and also gives null.
        if (_date.length() == 0) {
            return null;
        }
        try {
            return DateUtils.fromISO8601(_date);
        } catch (ParseException e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Hook for subclasses to read the parameters of their specific invocation.
     */
    protected void extractSpecificParameters(Uri url) {
    }

    public boolean needsLogin() {
        return false;
    }

    public boolean isSearch() {
        return false;
    }

    public boolean isRentings() {
        return false;
    }

    public boolean isRent() {
        return false;
    }


}
