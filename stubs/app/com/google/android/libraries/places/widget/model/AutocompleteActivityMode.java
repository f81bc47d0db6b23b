/*
 * Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode of the
 * Google Places SDK, which the served versions lack. The stand-in search is always full screen.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
