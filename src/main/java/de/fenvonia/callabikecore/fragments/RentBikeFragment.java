/*
 * Lets the user pick a bike to rent by typing its number, with free bikes near the last known user
 * location offered as tappable suggestions. onActivityCreated starts an availability search. The
 * search's request id becomes the action of a local broadcast filter, and the matching receiver
 * parses the result into rent locations and adds one button per free bike. A text watcher on the
 * digit field drives the screen: four or more digits switch to the confirm panel, and anything
 * else shows the suggestion strip filtered by prefix. setRemoteBikeNr lets a caller prefill the
 * number, which onResume writes into the field.
 */
package de.fenvonia.callabikecore.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikelib.data.Bike;
import de.fenvonia.callabikelib.data.RentLocation;
import de.fenvonia.callabikelib.lib.CABObject;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

public class RentBikeFragment extends CABBaseFragment {

    public static final int BIKENR_REQUEST = 1;
    /**
     * Rent locations from the last non-empty search result; each such result replaces the list.
     */
    public ArrayList<CABObject> locations;
    /**
     * Every suggestion button ever created, kept even after removal from the layout so
     * showSuggestionBikes can add it back.
     */
    private ArrayList<Button> bikesToRent;
    private TextView label, nearBikesLabel;
    private EditText digits;
    private LinearLayout rootLayout, rentBikeLayout;
    private LinearLayout rentLayout;
    private LinearLayout confirmLayout;
    private HorizontalScrollView bikeScroll;
    private Button confirm_yes,confirm_no;
    /**
     * The complete bike number, or null while the field holds fewer than four characters or any
     * non-digit; written by the text watcher and by setRemoteBikeNr.
     */
    public String BikeNr;
    private View rootView;
    InputMethodManager imm;
    /**
     * Once true, addBikeNumberToView adds no more buttons; set when a full number is entered and
     * in onDestroy.
     */
    Boolean finishInput;
    Boolean confirm;
    /**
     * Search radius passed to startSearchQuery.
     */
    private int nearestDistance = 1000;
    private BroadcastReceiver resultReceiver;

    /**
     * True while the number came from setRemoteBikeNr; suppresses the progress spinner, and any
     * text change clears it.
     */
    Boolean remoteControlled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_rent_bike,container,false);

        // Must run before setupCallbacks, which attaches listeners to the views fetched here.
        fetchViews();
        setupCallbacks();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.rent_bike_label));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    protected void fetchViews() {
        rentBikeLayout = (LinearLayout) rootView.findViewById(R.id.rent_bike_layout);
        bikeScroll = (HorizontalScrollView) rootView.findViewById(R.id.rent_bike_scrollView);

        rootLayout = (LinearLayout) rootView.findViewById(R.id.rent_bike_fragment);
        confirmLayout = (LinearLayout) rootView.findViewById(R.id.rent_confirm_bike);

        label = (TextView) rootView.findViewById(R.id.rent_bike_label);
        digits = (EditText) rootView.findViewById(R.id.rent_bike_digits);
        rentLayout = (LinearLayout) rootView.findViewById(R.id.rent_bike_numbers_layout);
        nearBikesLabel = (TextView) rootView.findViewById(R.id.rent_bike_nearest_label);

        initProgressBar((ProgressBar) rootView.findViewById(R.id.progressBar));

        // Recreated with each view, so buttons from an earlier view are dropped.
        bikesToRent = new ArrayList<>();

        confirm_yes = (Button)rootView.findViewById(R.id.confirm_yes);
        confirm_no = (Button)rootView.findViewById(R.id.confirm_no);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        digits.requestFocus();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(digits, 0);

        // The last location may be null, in which case startSearchQuery does nothing and no
        // suggestions appear.
        LatLng currentLatLng = getCABApplication().getLastUserLocation();
        startSearchQuery(currentLatLng, nearestDistance);

        // The result broadcast is delivered later on the main thread, so addBikeNumberToView sees
        // false unless a full number was typed first.
        finishInput = false;
        confirm = false;
    }

    @Override
    public void onDestroy() {

        // Keeps a search result that arrives late from adding buttons.
        finishInput = true;

        super.onDestroy();
    }

    /**
     * Only stores the number; it reaches the input field in onResume.
     */
    public void setRemoteBikeNr(String bikeNr) {

        remoteControlled = true;
        BikeNr = bikeNr;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items inflated by others do not remain next to this fragment's items.
        menu.clear();
        inflater.inflate(R.menu.frag_rent_bike, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_map) {
            ((CABCoreMain) getActivity()).switchToSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isInputValid(String input) {

        // The star allows zero characters, so an empty string passes; "12a4" fails.
        return input.matches("[0-9]*");
    }

    /**
     * Returns the field text only when it has at least four characters, all digits; "123" gives
     * null, and "12345" gives "12345" because there is no upper bound.
     */
    private String updateBikeNr() {

        String digitString = digits.getText().toString();
        // check if we've completed the whole bike number
        if (digitString.length() >= 4 && isInputValid(digitString)) {
            return digitString;
        } else {
            return null;
        }
    }

    /**
     * The location must be a RentLocation. Each free bike gets a button whose text and tag both
     * hold the bike number; showSuggestionBikes uses the tag to find the button in the layout.
     */
    protected void addBikeNumberToView(CABObject location)
    {
        RentLocation rentLocation = (RentLocation) location;
        ArrayList<Bike> bikes = rentLocation.getFreeBikes();

        if (!finishInput) {
            for (Bike bike : bikes) {

                final Button BikeNrBtn = new Button(getActivity());
                BikeNrBtn.setText(bike.getBikeNumber().toString());
                BikeNrBtn.setTag(bike.getBikeNumber().toString());

                BikeNrBtn.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        // Writing the number into the field fires the text watcher, which opens
                        // the confirm panel for numbers of four or more digits.
                        digits.setText(BikeNrBtn.getText().toString());
                    }
                });
                rentLayout.addView(BikeNrBtn);
                bikesToRent.add(BikeNrBtn);
            }
        }
    }

    protected void startSearchQuery(LatLng searchPosition, int radius) {

        // Without a service helper or a position, nothing is requested and no receiver is
        // registered.
        if (CABServiceHelper.current() != null && searchPosition != null) {
            long searchRequestId = CABServiceHelper.current().getAvailableBikes(searchPosition.latitude, searchPosition.longitude, 20, radius);
            TraceLog.Log("search", "search request " + searchRequestId);

            resultReceiver = getResultReceiver();

            // Filtering on the stringified request id means this receiver only gets the broadcast
            // for this request.
            IntentFilter filter = new IntentFilter(String.valueOf(searchRequestId));

            TraceLog.Log("cab", "registered " + searchRequestId);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, filter);

            // start progress spinner
            if (!remoteControlled)
                showProgress(resultReceiver);
        }
    }

    protected BroadcastReceiver getResultReceiver() {

        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing extra reads as -1, which goes to the error branch.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "station result code " + resultCode);

                if (!remoteControlled)
                    hideProgress(this);

                switch (resultCode) {
                    case 0:

                        long requestId = intent.getLongExtra("REQUEST_ID", -1);
                        TraceLog.Log("hal", "request id " + requestId);

                        // The raw bytes are looked up by the request id carried in the broadcast.
                        byte[] resultRaw = CABServiceHelper.current().retrieveResult(requestId);
                        getRentLocations(resultRaw);

                        break;

                    default:
                        handleErrorCases(resultCode, intent, -1);
                        break;
                }
            }
        };
    }

    protected void getRentLocations(byte[] resultRaw) {

        SoapObject result = null;

        try {
            // A null parse result or a SoapFault returns early and leaves the suggestions
            // unchanged.
            result = SoapObject.parseResponse(resultRaw);

            if (result == null)
                return;

        } catch (SoapFault e) {

            e.printStackTrace();
            return;
        }

        int locationCount = result.getPropertyCount();

        if (locationCount != 0) {
            locations = new ArrayList<CABObject>(locationCount);

            // iterate over the SoapArray and copy to ArrayList
            for (int i = 0; i < locationCount; ++i) {

                // Each property must be a SoapObject describing one location.
                SoapObject serverLocation = (SoapObject) result.getProperty(i);
                RentLocation rentLocation = new RentLocation(serverLocation);

                locations.add(rentLocation);
            }
            if (locations != null) {
                for (CABObject location : locations) {
                    addBikeNumberToView(location);
                }
            }
        } else {
            // With no nearby locations, the "nearest bikes" label is hidden.
            nearBikesLabel.setVisibility(View.GONE);
        }
    }



    protected void setupCallbacks() {

        digits.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // Any edit, including the one made in onResume, ends remote control.
                remoteControlled = false;

                BikeNr = updateBikeNr();

                if (BikeNr != null) {
                    // Example: "1234" hides the suggestions, shows the confirm buttons and stops
                    // further buttons from being added.
                    if (BikeNr.length() >= 4) {
                        nearBikesLabel.setVisibility(View.GONE);
                        bikeScroll.setVisibility(View.GONE);
                        confirmLayout.setVisibility(View.VISIBLE);
                        label.setText(R.string.rent_bike_with_suggestions_confirm);
                        finishInput = true;
                    }
                } else {
                    nearBikesLabel.setVisibility(View.VISIBLE);
                    bikeScroll.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.GONE);
                    label.setText(R.string.rent_bike_with_suggestions_label);
                    // Example: "12" keeps only the buttons whose numbers start with "12".
                    showSuggestionBikes(s.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        digits.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden whenever the field loses focus.
                if (!hasFocus)
                    imm.hideSoftInputFromWindow(digits.getWindowToken(), 0);
            }
        });

        confirm_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((CABBaseActivity)getActivity()).rentBikeOnline(BikeNr);

            }
        });

        confirm_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                remoteControlled = false;
                // Clearing the field fires the watcher with empty text, so every suggestion button
                // is shown again.
                digits.setText("");
            }
        });
    }

    /**
     * The parameter shadows the field of the same name. A button missing from the layout is
     * appended again, and a button whose text lacks the prefix is then removed. Example: with
     * buttons 1234 and 1567, prefix "12" removes 1567; a later prefix "1" appends 1567 back at the
     * end.
     */
    protected void showSuggestionBikes(String digits) {

        for (Button button: bikesToRent)
        {
            String text = button.getText().toString();
            String tag = (String) button.getTag();

            Button showBtn = (Button) rentLayout.findViewWithTag(tag);

            if(showBtn == null)
            {
                rentLayout.addView(button);
            }
            if (!text.startsWith(digits))
            {
                Button bike = (Button) rentLayout.findViewWithTag(tag);
                rentLayout.removeView(bike);
            }
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        digits.requestFocus();
        // The keyboard is shown 200 ms after the field requests focus.
        digits.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm = (InputMethodManager) digits.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(digits, 0);
            }
        }, 200);


        if (remoteControlled) {
            // Fires the text watcher, which clears remoteControlled and shows the confirm panel
            // for a full number.
            digits.setText(BikeNr);
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shows the keyboard again each time the fragment becomes visible.
        if (isVisibleToUser) {

            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(digits, 0);
        }
    }
}
