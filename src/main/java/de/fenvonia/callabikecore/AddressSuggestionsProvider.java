/*
 * Registers a recent-search suggestions provider under a fixed authority, storing queries in
 * two-line mode so each entry can hold a second line.
 */
package de.fenvonia.callabikecore;

import android.content.SearchRecentSuggestionsProvider;

public class AddressSuggestionsProvider extends SearchRecentSuggestionsProvider {

  public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
  private final static String AUTHORITY = "de.fenvonia.callabike.AddressSuggestionsProvider";

  public AddressSuggestionsProvider() {
    setupSuggestions(AUTHORITY, MODE);
  }
}
