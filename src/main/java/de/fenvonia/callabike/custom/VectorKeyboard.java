package de.fenvonia.callabike.custom;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * Keyboard whose key icons are vector drawables. From API 21 (the app's minimum) the platform
 * Keyboard inflates them itself.
 */
public class VectorKeyboard extends Keyboard {

    public VectorKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
