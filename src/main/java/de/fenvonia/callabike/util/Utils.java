/*
 * Static helpers for Play Services availability, screen and unit sizes, parsing zone polygons and
 * storing booleans in Parcels.
 */
package de.fenvonia.callabike.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class Utils {

    private Utils() {
    }

    public static boolean checkPlayServicesAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
    }

    public static int getToolBarHeight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        // Turns the theme's actionBarSize into whole pixels for the current display; 56dp at
        // density 3 gives 168.
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    public static float DipToPixel(Context context, int dip) {
        // Returns a float in pixels from the context's display metrics; 10dp at density 2.5 gives
        // 25.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp) {
        // Uses the system's display metrics instead of a context's and rounds the result: 10dp at
        // density 1.75 gives 17.5, rounded to 18.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Each coordinate comes as "lat / lon" (see CABZoneService).
     */
    public static ArrayList<ArrayList<LatLng>> parseCoordinatesArray(ArrayList<ArrayList<String>> polygons) {
        ArrayList<ArrayList<LatLng>> result = new ArrayList<>();
        for (ArrayList<String> polygon : polygons) {
            ArrayList<LatLng> points = new ArrayList<>();
            for (String coordinate : polygon) {
                // The separator is exactly space, slash, space: "52.5 / 13.4" gives 52.5 and 13.4,
                // while a value without it fails when latLon[1] is read.
                String[] latLon = coordinate.split(" / ");
                points.add(new LatLng(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
            }
            result.add(points);
        }
        return result;
    }

    public static boolean readBooleanFromParcel(Parcel in) {
        // Pairs with writeBooleanToParcel, which writes true as 1; any nonzero byte reads back as
        // true.
        return in.readByte() != 0;
    }

    public static void writeBooleanToParcel(Parcel parcel, boolean value) {
        parcel.writeByte((byte) (value ? 1 : 0));
    }
}
