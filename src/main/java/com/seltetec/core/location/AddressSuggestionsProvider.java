/*
 * Stores recent address searches for search suggestions with a second display line per query;
 * GeocodingService reuses MODE when saving entries.
 */
package com.seltetec.core.location;

import android.content.SearchRecentSuggestionsProvider;

public class AddressSuggestionsProvider extends SearchRecentSuggestionsProvider
{
	private static final String AUTHORITY = "com.seltetec.core.location.AddressSuggestionsProvider";
	public static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	public AddressSuggestionsProvider()
	{
		setupSuggestions(AUTHORITY, MODE);
	}
}
