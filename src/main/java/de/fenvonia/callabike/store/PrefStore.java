/*
 * Implements KeyValueStore on one private SharedPreferences file whose name comes from a string
 * resource, so every instance in the app reads and writes the same data. Each put opens an editor,
 * sets one value and applies it, while reads go straight to the preferences.
 */
package de.fenvonia.callabike.store;

import android.content.Context;
import android.content.SharedPreferences;

import de.fenvonia.callabike.R;

/**
 * Key-Value pairs based on {@link SharedPreferences}.
 *
 */
public class PrefStore implements KeyValueStore {


    private final SharedPreferences storage;

    public PrefStore(final Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        storage = context.getSharedPreferences(context.getString(R.string.pref_filename), Context.MODE_PRIVATE);
    }

    @Override
    public int getInt(final String name, final int dft) {
        return storage.getInt(name, dft);
    }

    @Override
    public void putInt(final String name, final int value) {
        final SharedPreferences.Editor editor = storage.edit();
        editor.putInt(name, value);
        // apply() updates the in-memory values at once, so a following get sees them, and saves to
        // disk asynchronously without reporting a failure.
        editor.apply();
    }

    @Override
    public boolean getBoolean(final String name, final boolean dft) {
        return storage.getBoolean(name, dft);
    }

    @Override
    public void putBoolean(final String name, final boolean value) {
        final SharedPreferences.Editor editor = storage.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    @Override
    public void putString(final String name, final String value) {
        final SharedPreferences.Editor editor = storage.edit();
        // With SharedPreferences a null value removes the key, so later getString calls return the
        // default; Settings passes null to clear login fields.
        editor.putString(name, value);
        editor.apply();
    }

    @Override
    public String getString(final String name, final String dft) {
        return storage.getString(name, dft);
    }

}
