/*
 * Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity of the Google
 * Places SDK, which the served versions lack: a text field and the places of its own list whose
 * names contain the typed text; a tap returns that place. Without Places.initialize it answers
 * RESULT_ERROR with a status.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The screen is built in code; each edit refills the adapter, and a tap returns the matching
 * POSITIONS entry, found by the name's index in NAMES, where the real activity asks the Places
 * service for predictions.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private static final List<String> NAMES = Arrays.asList("Berlin", "Hamburg", "München", "Köln",
            "Frankfurt am Main", "Stuttgart", "Düsseldorf", "Leipzig", "Hannover", "Karlsruhe");
    private static final LatLng[] POSITIONS = {new LatLng(52.5200, 13.4050),
            new LatLng(53.5511, 9.9937), new LatLng(48.1374, 11.5755), new LatLng(50.9375, 6.9603),
            new LatLng(50.1109, 8.6821), new LatLng(48.7758, 9.1829), new LatLng(51.2277, 6.7735),
            new LatLng(51.3397, 12.3731), new LatLng(52.3759, 9.7320), new LatLng(49.0069, 8.4037)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS,
                    new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized first.")));
            finish();
            return;
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, new ArrayList<String>(NAMES));
        EditText query = new EditText(this);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank text trims to nothing and matches every name, so the full list comes back.
                String typed = s.toString().trim().toLowerCase(Locale.GERMAN);
                adapter.clear();
                for (String name : NAMES) {
                    if (name.toLowerCase(Locale.GERMAN).contains(typed)) {
                        adapter.add(name);
                    }
                }
            }
        });
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LatLng latLng = POSITIONS[NAMES.indexOf(adapter.getItem(position))];
                setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_LAT_LNG, latLng));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(query);
        layout.addView(list);
        setContentView(layout);
    }
}
