/*
 * Dialog that collects a four-digit bike number and returns it under the key given in the
 * entryType extra. onCreate wires the views and listeners, then reads the extras, finishing at
 * once if there are none. onStart focuses the field and raises the soft keyboard. The OK button
 * and the keyboard Done action both go through finishEdit, which returns only valid input.
 */
package de.fenvonia.callabikecore.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.fenvonia.callabike2core.R;

/**
 * Dialog activity for the user to enter the bike number
 * parameters:
 *   entryLabel: String to display as entry label
 *   entryType: String to be used to put the bikeNr
 *
 * returns:
 *   entryType: BikeNr as entered by the user
 */
public class BikeNrEntry extends Activity {

    public static final int BIKENR_REQUEST = 1;
    /**
     * Default key, replaced by the entryType extra; if that extra is absent, getString yields
     * null.
     */
    private String entryType = "bikeNR";
    private TextView label;
    private Button okButton;
    private EditText digits;
    InputMethodManager imm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bike_nr_entry);
        fetchViews();
        setupCallbacks();

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            entryType = extras.getString("entryType");
            label.setText(extras.getString("entryLabel"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        digits.requestFocus();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Runs on every start, so the keyboard reappears whenever the dialog comes back to the
        // foreground.
        imm.showSoftInput(digits, 0);
    }

    protected void fetchViews() {
        label = (TextView) findViewById(R.id.entry_label);
        okButton = (Button) findViewById(R.id.ok_button);
        digits = (EditText) findViewById(R.id.digits);
    }

    private boolean isInputValid(String str) {
        return str.matches("[0-9]*");
    }

    private String updateBikeNr() {
        String digitString = digits.getText().toString();
        // Accepts exactly four ASCII digits: 0421 passes, while 421 and 04a1 both give null.
        if (!(digitString.length() == 4)) {
            digitString = null;
        }
        else {
            if (!isInputValid(digitString)) {
                digitString = null;
            }
        }
        return digitString;
    }

    private void finishEdit() {
        String bikeNr = updateBikeNr();
        // Invalid input leaves the dialog open with no message; the caller gets a result only on
        // success.
        if (bikeNr != null) {
            Intent intent = new Intent();
            intent.putExtra(entryType, updateBikeNr());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    protected void setupCallbacks() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEdit();
            }
        });

        digits.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is handled and consumed; other actions return false so that default
                // handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    finishEdit();
                    return true;
                }
                return false;
            }
        });

    }
}
