/*
 * Auto-complete text field that posts a DismissDropDownEvent on the default EventBus when Back is
 * pressed while its suggestion list is showing. It still passes the key on to the standard
 * handling.
 */
package de.fenvonia.callabike.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import de.fenvonia.callabike.tutorial.event.DismissDropDownEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Custom AutoCompleteTextView
 */
public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the input method consumes Back, so the popup is still showing
        // when this is checked. The key then goes to super, which dismisses the drop-down as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            EventBus.getDefault().post(new DismissDropDownEvent());
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
