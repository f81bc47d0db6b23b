/*
 * Turns an incoming deep-link Uri into a RemoteSearch, RemoteRent or RemoteRentings, or into null
 * when the scheme, content or action does not match. extractRemoteControl checks the scheme,
 * stores the host in the static callback and the action in the static action, then lets the chosen
 * subclass pull its own query parameters through the protected extract helpers. Because callback
 * and action are static, each parsed Uri overwrites them for all instances.
 */
package de.fenvonia.callabikecore.remote;

import android.net.Uri;
import android.util.Log;

import com.seltetec.core.DateUtils;
import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.util.TimeoutHolder;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RemoteControl {

    /**
     * Credentials start empty, but extractCredentials can set them to null when a segment is
     * missing, "-" or empty.
     */
    protected String phoneNr = "";
    protected String accountNr = "";
    protected String password = "";
    protected static String callback;
    static String action;

    protected RemoteControl() {
    }

    protected RemoteControl(Uri uri) {
    }

    public static RemoteControl extractRemoteControl(Uri uri, String deepLinkScheme) {
        // The scheme is compared ignoring case, and a Uri without a scheme is rejected.
        if (     (uri.getScheme() == null)
              || (!uri.getScheme().equalsIgnoreCase(deepLinkScheme))) {
            return null;
        }

        Set<String> params = uri.getQueryParameterNames();
        List<String> segments = uri.getPathSegments();
        ListIterator<String> segmentator = segments.listIterator();
        if (!segmentator.hasNext() && params.size() == 0) {
            return null;
        }

        callback = uri.getHost();
        action = extractAction(uri);
        if (action == null) {
            Log.e("remote", uri.toString());
            return null;
        }
        // Action names ignore case; rentbike differs from rent only in also reading
        // commissionPartner, which sends an analytics event.
        if (action.equalsIgnoreCase("search")) {
            RemoteSearch remoteSearch =  new RemoteSearch();
            // extractLocation throws NullPointerException for a missing lat or lon and
            // NumberFormatException for text such as abc; neither is caught here, and both leave
            // this method.
            remoteSearch.extractSpecificParameters(uri);
            return remoteSearch;
        } else if (action.equalsIgnoreCase("rentbike")) {
            RemoteRent remoteRent = new RemoteRent();
            remoteRent.extractBikeNr(uri);
            remoteRent.extractReturnToActivity(uri);
            remoteRent.extractCommissionPartner(uri);
            return remoteRent;
        } else if (action.equalsIgnoreCase("rent")) {
                RemoteRent remoteRent = new RemoteRent();
                remoteRent.extractBikeNr(uri);
                remoteRent.extractReturnToActivity(uri);
                return remoteRent;
        } else if (action.equalsIgnoreCase("rentings")) {
                return new RemoteRentings();
        }
        return null;
    }

    protected static String extractAction(Uri uri) {
        Uri uripaht = Uri.parse(uri.toString());
        String segment = uri.getEncodedPath();
        Log.i("action","action string " + uripaht.getPath());

        if(0 == segment.length()){
            segment = uri.getHost();
        }
        else{
            segment = (String) segment.subSequence(1, segment.length());
        }

        Log.i("action","action string " + segment);
        return segment;
    }

    protected String extractBikeNr(Uri uri) {
        String BikeNR = uri.getQueryParameter("bike");
        Log.i("bike","bikenr" + BikeNR);
        return BikeNR;
    }
    protected Boolean extractReturnToActivity(Uri uri) {
      String Return =  uri.getQueryParameter("return");
        // Only the exact lowercase string true counts; True, 1 or a missing parameter give false.
        if(Return!=null && Return.equals("true")){
            return true;
         }
        return false;
    }
    protected TimeoutHolder<String> extractCommissionPartner(Uri uri) {
        String commissionPartner = uri.getQueryParameter("commissionPartner");

        // A missing or empty value is reported as unknown, and the event is sent on every call.
        if(commissionPartner == null || commissionPartner.isEmpty() )
            commissionPartner = "unknown";

        AnalyticsApplication.getCurrent().sendEvent("DeepLink",commissionPartner);

        TimeoutHolder<String> timeoutHolder = new TimeoutHolder<String>(commissionPartner);

        return timeoutHolder;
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
     * True only with a non-empty password plus a non-empty account or phone number.
     */
    public boolean hasCredentials() {
        return ((accountNr != null && !accountNr.isEmpty()) || (phoneNr != null && !phoneNr.isEmpty()))
                && password() != null && !password().isEmpty();
    }

    protected String nextSegment(ListIterator<String> segmentator) {
        if (!segmentator.hasNext()) {
            return null;
        }
        String token = segmentator.next();
        // A lone dash or an empty segment means an absent value, as does running out of segments.
        if (token.equals("-")) {
            return null;
        }
        if (token.length() == 0) {
            return null;
        }
        return token;
    }

    protected void extractSpecificParameters(Uri uri) {
    }

    protected void extractParameters(ListIterator<String> segmentator) {
        if (!segmentator.hasNext()) {
            return;
        }
        callback = segmentator.next();
        extractCredentials(segmentator);
    }

    /*
    Segments: keyType/authKey/password, keyType being "userid" or "phone";
    any other key type is treated as a phone number.
    */
    protected void extractCredentials(ListIterator<String> segmentator) {
        if (!segmentator.hasNext()) {
            return;
        }

        String keyType = nextSegment(segmentator);
        if (keyType == null) {
            return;
        }
        String authKey = nextSegment(segmentator);
        if (keyType.equalsIgnoreCase("userid")) {
            accountNr = authKey;
        } else if (keyType.equalsIgnoreCase("phone")) {
            phoneNr = authKey;
        } else {
            TraceLog.Log("auth", "no valid key type -" + keyType +"-");
            phoneNr = authKey;
        }

        // The password is read from the segment after authKey, so the order keyType, authKey,
        // password is fixed; a missing third segment leaves password null.
        password = nextSegment(segmentator);
    }

    protected LatLng extractLocation(Uri uri) {
        String lat = uri.getQueryParameter("lat");
        String lon = uri.getQueryParameter("lon");
        LatLng pos = new LatLng(Double.parseDouble(lat),Double.parseDouble(lon));
        return pos;
    }

    protected Calendar parseDate(String dateString) {
        // dateString must be non-null; an empty string and an unparsable one both give null, the
        // latter after printing the stack trace.
        if (dateString.length() == 0) {
            return null;
        }
        try {
            Calendar date = DateUtils.fromISO8601(dateString);
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean needsLogin() { return false; }
    public boolean isSearch() { return false; }
    public boolean isRent() { return false; }
    public boolean isRentings() { return false; }

}
