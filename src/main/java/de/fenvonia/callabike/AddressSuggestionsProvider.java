/*
 * Keeps recent search queries in the platform's suggestion database under the authority from
 * BuildConfig, storing a second display line with each.
 */
package de.fenvonia.callabike;

import android.content.SearchRecentSuggestionsProvider;

public class AddressSuggestionsProvider extends SearchRecentSuggestionsProvider {
    private final static String AUTHORITY = BuildConfig.SEARCH_AUTHORITY;
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

    public AddressSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
