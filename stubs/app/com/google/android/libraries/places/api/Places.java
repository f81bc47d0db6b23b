/*
 * Stand-in for com.google.android.libraries.places.api.Places of the Google Places SDK, which the
 * served versions lack: it keeps the API key that the search activity needs.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
