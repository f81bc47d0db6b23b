/*
 * Lets the user rent a bike by number, using a digit field, a grid of bike-number buttons and a
 * yes/no confirm panel. Bikes come either from a given rent location's free bikes or from a nearby
 * search. The search answer arrives through a local broadcast keyed by request id and is appended
 * to resultBikes. Typing, button taps and a prefilled remote number all set bikeNrToRent and
 * switch between the grid and the confirm panel. Confirming hands the number to the host
 * CABCoreMain, or opens a confirm dialog when the customer is not validated.
 */
package de.fenvonia.callabikecore.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabikecore.dialogs.SimpleMessageDialog;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikecore.util.Flashlight;
import de.fenvonia.callabikecore.util.FlashlightUtil;
import de.fenvonia.callabikecore.util.TimeoutHolder;
import de.fenvonia.callabikelib.data.Bike;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.RentLocation;
import de.fenvonia.callabikelib.lib.CABObject;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * The host activity must be a CABCoreMain, because the title, the toolbar and renting are all
 * reached through that cast.
 */
public class StationBikeRentFragment extends CABBaseFragment {

    private LinearLayout stationBikesLayout;
    private TextView enterNr;
    private EditText digits;
    private Button confirmNo;
    private Button confirmYes;
    private LinearLayout confirmLayout;
    private InputMethodManager imm;
    private TextView confirmLabel;
    private TextView nearLabel;
    private Flashlight flashlight;
    /**
     * Bikes gathered from nearby search results. Every path that starts a search sets this to a
     * fresh list first, so getRentLocations can append to it.
     */
    private ArrayList<Bike> resultBikes;
    /**
     * The number that confirmYes will rent. The empty string means no number is chosen, and the
     * yes button then does nothing.
     */
    private String bikeNrToRent = "";
    /**
     * The receiver for the latest search request only. It is replaced on each search and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver resultReceiver;
    /**
     * A copy of rentLocation taken in onCreateView. When it is non-null, the grid shows its free
     * bikes instead of the search results.
     */
    private RentLocation selectedLocation;
    private ScrollView scrollView;
    /**
     * A bike number to preset. When set, the fragment opens straight on the confirm panel.
     */
    private String bikeRemoteNr = null;
    private RentLocation rentLocation = null;
    /**
     * Passed unchanged to rentBikeOnline on every rent attempt.
     */
    private TimeoutHolder<String> commissionPartner;

    public StationBikeRentFragment() {}

    public void setRentLocation(RentLocation rentLocation) {
        this.rentLocation = rentLocation;
    }

    public void setBikeRemoteNr(String bikeRemoteNr) {
        this.bikeRemoteNr = bikeRemoteNr;
    }

    public void setCommissionPartner(TimeoutHolder<String> commissionPartner) {
        this.commissionPartner = commissionPartner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        rootView = inflater.inflate(R.layout.activity_station_bikes_rent,
                container, false);
        // Views and listeners must exist before any setText below, so that the text watcher reacts
        // to the prefilled numbers.
        fetchViews(rootView);
        setupCallbacks();
        selectedLocation = rentLocation;
        // With no location given, bikes are searched near the last known user position, using 1000
        // as the minimal radius.
        if (selectedLocation == null) {
            resultBikes = new ArrayList<>();
            LatLng currentLatLng = getCABApplication().getLastUserLocation();
            startSearchQuery(currentLatLng, 1000);
        } else {
            nearLabel.setText(getResources().getString(R.string.rent_station_bike_bikes_at_station));
            // A station with exactly one free bike prefills its number. The watcher then shows the
            // confirm panel if the number has four or more characters.
            if (selectedLocation.getFreeBikes().size() == 1) {
                digits.setText(selectedLocation.getFreeBikes().get(0).getBikeNumber());
            }
            addBikesToLayout();
        }
        // The preset number skips the grid and shows the confirm panel. The search still runs, so
        // that findBikeByNr can later find this bike's details.
        if (bikeRemoteNr != null){
            digits.setText(bikeRemoteNr);
            bikeNrToRent = bikeRemoteNr;
            resultBikes = new ArrayList<>();
            enableConfirm();
            stationBikesLayout.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            confirmLabel.setVisibility(View.VISIBLE);
            nearLabel.setVisibility(View.GONE);
            LatLng currentLatLng = getCABApplication().getLastUserLocation();
            startSearchQuery(currentLatLng, 1000);
        }
        digits.requestFocus();
        // The keyboard is opened for the digit field so the user can type right away.
        imm = (InputMethodManager) getActivity().getSystemService(
                getActivity().INPUT_METHOD_SERVICE);
        imm.showSoftInput(digits, 0);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((CABCoreMain)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.station_bike_title));
    }

    @Override
    public void onPause(){
        super.onPause();
        if(flashlight != null){
            flashlight.releaseCamera();
        }
    }

    /**
     * Error dialogs from handleErrorCases use code 55555, so confirming one re-enables the yes/no
     * buttons.
     */
    @Override
    public void clickedOK(int codeErrorDialog) {

        switch (codeErrorDialog) {
            case 55555:
                enableConfirm();
                break;
        }

    }

    @Override
    public void onDestroy() {
        // Unregistering here stops a late search result from reaching a destroyed fragment.
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(resultReceiver);
        }
        super.onDestroy();
    }

    /**
     * Repeats the last rent with the same number and commission partner. The buttons are disabled
     * first so the rent cannot be sent twice while it runs.
     */
    public void retryRent(){
        disableConfirm();
        ((CABCoreMain) getActivity()).rentBikeOnline(bikeNrToRent, commissionPartner);
    }

    @Override
    public void clickedOther(int codeErrorDialog) {

    }

    public void fetchViews(View view) {
        stationBikesLayout = (LinearLayout) view.findViewById(R.id.station_bikes_layout);
        enterNr = (TextView) view.findViewById(R.id.station_bikes_enter_nr);
        confirmLayout = (LinearLayout) view.findViewById(R.id.station_bikes_rent_confirm);
        confirmYes = (Button) view.findViewById(R.id.station_bikes_rent_confirm_yes);
        confirmNo = (Button) view.findViewById(R.id.station_bikes_rent_confirm_no);
        digits = (EditText) view.findViewById(R.id.station_bikes_digits);
        confirmLabel = (TextView) view.findViewById(R.id.station_bike_rent_confirm_label);
        nearLabel = (TextView) view.findViewById(R.id.rent_station_bike_near_label);
        scrollView = (ScrollView) view.findViewById(R.id.scrollViewButtons);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host's menu items are removed, so only this fragment's menu, with the flashlight
        // item, is shown.
        menu.clear();
        inflater.inflate(R.menu.station_bike_rent, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.flash_light) {
            flashLightClick();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the flashlight that onResume fetched and onPause releases. It toggles the light, or
     * shows a toast when the device reports no flashlight.
     */
    private void flashLightClick() {
        if (this.flashlight.deviceHasFlashlight()) {
            if (this.flashlight.isFlashlightOn()) {
                this.flashlight.turnOffFlashlight();
            } else {
                this.flashlight.turnOnFlashlight();
            }
        } else {
            troubleAccessingCamera();
        }
    }

    private void troubleAccessingCamera() {
        Toast.makeText(getActivity(), R.string.flashlight_not_accessible, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the grid from the bikes whose numbers start with the typed prefix. The source is
     * the station's free bikes when a location is set, otherwise the search results. The empty
     * prefix matches every bike.
     */
    protected void showSuggestionBikes(String enteredDigits) {
        stationBikesLayout.removeAllViews();
        ArrayList<Bike> rows = null;
        if (selectedLocation == null) {
            rows = resultBikes;
        } else {
            rows = selectedLocation.getFreeBikes();
        }
        // Three buttons per row. For example, 7 bikes give ceil(7/3f) = 3 rows. The row count uses
        // the unfiltered list, while the inner check stops adding buttons once the filtered bikes
        // run out.
        int rowCount = (int) Math.ceil(rows.size() / 3f);
        int btnCount = 0;

        ArrayList<Bike> filteredBikes = new ArrayList<>();
        for(Bike aBike : rows){
            if(aBike.getBikeNumber().startsWith(enteredDigits)){
                filteredBikes.add(aBike);
            }
        }

        for (int i = 0; i < rowCount; i++) {
            LinearLayout l = new LinearLayout(getContext());
            l.setOrientation(LinearLayout.HORIZONTAL);
            l.setWeightSum(1.0f);
            for (int j = 0; j < 3; j++) {
                if (btnCount < filteredBikes.size()) {
                    Button button = new Button(getContext());
                    // A zero width with weight 0.33 inside a weight sum of 1.0 splits each row
                    // into three equal columns, whatever the text length.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.weight = 0.33f;
                    button.setLayoutParams(params);
                    button.setText(filteredBikes.get(btnCount).getBikeNumber());
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            bikeNrToRent = button.getText().toString();
                            // Setting the text also fires the text watcher. For numbers of four or
                            // more characters, the watcher sets bikeNrToRent again and keeps the
                            // confirm panel shown.
                            setDigitText(bikeNrToRent);
                            confirmLabel.setVisibility(View.VISIBLE);
                            stationBikesLayout.setVisibility(View.GONE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            nearLabel.setVisibility(View.GONE);
                        }
                    });
                    button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.abc_btn_borderless_material));
                    l.addView(button);
                    btnCount++;
                }
            }

            stationBikesLayout.addView(l);
        }
    }

    public void setDigitText(String bikeNumber){digits.setText(bikeNumber);}

    /**
     * Does nothing when no service helper exists or no position is known. In that case resultBikes
     * stays empty and the grid stays as it is.
     */
    protected void startSearchQuery(LatLng position, int minimalRadius) {
        if (CABServiceHelper.current() != null) {
            if (position != null) {
                long requestId = CABServiceHelper.current().getAvailableBikes(
                        position.latitude, position.longitude, // geo
                        20,
                        minimalRadius);
                TraceLog.Log("search", "search request " + requestId);
                // The returned id doubles as the broadcast action, so the receiver only hears the
                // answer to this request.
                createResultReceiver(requestId);
            }
        }
    }

    protected void createResultReceiver(final long requestId) {
        // Only one receiver is kept. When onCreateView and onResume both start a search, only the
        // later request's result is delivered.
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(resultReceiver);
        }
        resultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing code reads as -1, which falls through to handleErrorCases, and
                // handleErrorCases ignores it.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "station result code " + resultCode);
                switch (resultCode) {
                    case 0:
                        long resultid = intent.getLongExtra(
                                "REQUEST_ID", -1);

                        TraceLog.Log("hal", "request id " + resultid);

                        // Result code 0 means success. The raw answer is fetched by the id carried
                        // in the intent and parsed into bikes.
                        byte[] serverResult = CABServiceHelper.current()
                                .retrieveResult(resultid);

                        getRentLocations(serverResult);
                        break;
                    default:
                        handleErrorCases(resultCode,intent,-1);
                }

            }
        };

        IntentFilter filter = new IntentFilter(String.valueOf(requestId));
        TraceLog.Log("cab", "registered " + requestId);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                resultReceiver, filter);
    }

    @Override
    protected void handleErrorCases(int resultCode, Intent intent, int intentPostLoginAction) {
        SimpleMessageDialog smDialog;

        switch (resultCode) {
            case -2:
                TraceLog.Log("hal", "soap fault");
                Bundle err = intent.getBundleExtra(CABServiceHelper.RESULT);
                String err_msg = err.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);

                // getString and the child fragment manager need an attached fragment, so a result
                // that arrives after detaching shows nothing.
                if (this.isAdded() && getActivity() != null) {
                    // Code 55555 ties the dialog to clickedOK, which re-enables the confirm
                    // buttons.
                    smDialog = SimpleMessageDialog.newInstance(
                            55555, getString(R.string.error_title),
                            null, err_msg,
                            getString(R.string.cancel_button),
                            getString(R.string.retry_btn));
                    smDialog.show(this.getChildFragmentManager(), "ERRORDIALOG");
                }
                break;
            case -3:
                TraceLog.Log("hal", "request error");
                if (this.isAdded() && getActivity() != null) {
                    smDialog = SimpleMessageDialog.newInstance(55555,
                            getString(R.string.error_title), null,
                            getString(R.string.error_request),
                            getString(R.string.cancel_button),
                            getString(R.string.retry_btn));
                    smDialog.show(this.getChildFragmentManager(), "ERRORDIALOG");
                }
                break;
            case -5:
                TraceLog.Log("hal", "request error");
                if (this.isAdded() && getActivity() != null) {
                    smDialog = SimpleMessageDialog.newInstance(55555,
                            getString(R.string.error_title), null,

                            getString(R.string.error_server_overload),
                            getString(R.string.cancel_button),
                            getString(R.string.retry_btn));
                    smDialog.show(this.getChildFragmentManager(), "ERRORDIALOG");
                }
                break;
            case -4:
                TraceLog.Log("hal", "login failed");
                break;
            default:
                break;
        }
    }

    /**
     * Each property of the SOAP answer is one rent location, and all of their free bikes are
     * appended to resultBikes. A fault, a null answer or zero locations leave the list and the
     * grid unchanged.
     */
    protected void getRentLocations(byte[] serverAnswer) {
        SoapObject obj = null;
        try {
            obj = (SoapObject) SoapObject.parseResponse(serverAnswer);
        } catch (SoapFault soapFault) {
            soapFault.printStackTrace();
            return;
        }

        if (obj == null) {
            return;
        }
        int locations = obj.getPropertyCount();

        if (locations == 0) {
            return;
        }

        ArrayList<CABObject> allRentLocations = new ArrayList<CABObject>(
                locations);

        for (int i = 0; i < locations; i++) {
            SoapObject rentLocationProperty = (SoapObject) obj.getProperty(i);
            RentLocation location = new RentLocation(rentLocationProperty);
            allRentLocations.add(location);
        }

        // Bikes are added, never replaced, so results from earlier requests stay in the list
        // unless a caller reset resultBikes first.
        for (CABObject rentLocationObject : allRentLocations) {
            RentLocation rentLocation = (RentLocation) rentLocationObject;
            ArrayList<Bike> stationBikesList = rentLocation.getFreeBikes();
            for (Bike b : stationBikesList) {
                resultBikes.add(b);
            }
        }
        // The grid is only rebuilt while attached, because addBikesToLayout needs a context for
        // its views.
        if (isAdded()) {
            addBikesToLayout();
        }

    }

    public void disableConfirm() {
        confirmYes.setEnabled(false);
        confirmNo.setEnabled(false);
    }

    /**
     * A linear search of resultBikes only, not of the station's bikes. It returns null when the
     * list is null or no number matches exactly.
     */
    public Bike findBikeByNr(String bikeNumber) {
        if (resultBikes != null) {
            for (Bike b : resultBikes) {
                if (b.getBikeNumber().equals(bikeNumber)) {
                    return b;
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A known bike gets a title from its brand and number, marked "[Pedelec]" when it is one. An
     * unknown number gets a Bike built from the number alone and a generic title. Either way the
     * number can still be confirmed.
     */
    public void showLoginDialog(String bikeNumber) {
        Bike selectedBike = findBikeByNr(bikeNumber);
        if (selectedBike != null) {
            RentBikeConfirmDialog loginDialog = RentBikeConfirmDialog
                    .newInstance(selectedBike);
            if (selectedBike.isPedelec()) {
                loginDialog.setDialogTitle(selectedBike.getMarkeName()
                        + " [Pedelec] Nr. " + selectedBike.getBikeNumber());
            } else {
                loginDialog.setDialogTitle(selectedBike.getMarkeName()
                        + " Nr. " + selectedBike.getBikeNumber());
            }
            loginDialog.show(getChildFragmentManager(), "Rent_Dialog");
        } else {
            Bike virtualBike = new Bike(bikeNumber);
            RentBikeConfirmDialog loginDialog = RentBikeConfirmDialog
                    .newInstance(virtualBike);
            loginDialog
                    .setDialogTitle(getString(R.string.station_bike_rent_bike)
                            + " " + virtualBike.getBikeNumber());
            loginDialog.show(getChildFragmentManager(), "Rent_Dialog");
        }
    }

    public void enableConfirm() {
        confirmYes.setEnabled(true);
        confirmNo.setEnabled(true);
    }

    public void setupCallbacks() {

        // Renting needs a non-empty number. Validated customers rent at once, with the buttons
        // disabled until an error dialog or onResume enables them. Other customers get the confirm
        // dialog instead.
        confirmYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!bikeNrToRent.equals("")) {
                    if (CustomerData.getCurrent().isValidated()) {
                        disableConfirm();
                        ((CABCoreMain) getActivity()).rentBikeOnline(bikeNrToRent, commissionPartner);
                        AnalyticsApplication.getCurrent().sendEvent("booking", "created", "Direct Rent by number: by-number");
                    } else {
                        showLoginDialog(bikeNrToRent);
                    }
                }
            }
        });

        // Clearing the text fires the watcher with an empty prefix. This resets bikeNrToRent and
        // refills the grid with every bike.
        confirmNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stationBikesLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.GONE);
                digits.setText("");
                confirmLabel.setVisibility(View.GONE);
                nearLabel.setVisibility(View.VISIBLE);
            }

        });

        digits.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.scrollTo(0, 0);
                }
            }
        });

        // Text of four or more characters counts as a full bike number and shows the confirm
        // panel. Shorter text filters the grid and clears the chosen number.
        digits.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 4) {
                    bikeNrToRent = s.toString();
                    stationBikesLayout.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    confirmLabel.setVisibility(View.VISIBLE);
                    nearLabel.setVisibility(View.GONE);
                } else {
                    stationBikesLayout.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.GONE);
                    confirmLabel.setVisibility(View.GONE);
                    showSuggestionBikes(s.toString());
                    bikeNrToRent = "";
                }

            }
        });

        // A view holds one focus listener, so this one takes over from the one above. It also
        // hides the keyboard when the field loses focus.
        digits.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.scrollTo(0, 0);
                }
                if (!hasFocus) {
                    imm.hideSoftInputFromWindow(digits.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsApplication.getCurrent().sendScreen("rent-nr");
        // Runs the same preset-number setup as onCreateView. This starts a new search, which
        // replaces the earlier receiver.
        if (bikeRemoteNr != null){
            digits.setText(bikeRemoteNr);
            bikeNrToRent = bikeRemoteNr;
            resultBikes = new ArrayList<>();
            enableConfirm();
            stationBikesLayout.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            confirmLabel.setVisibility(View.VISIBLE);
            nearLabel.setVisibility(View.GONE);
            LatLng currentLatLng = getCABApplication().getLastUserLocation();
            startSearchQuery(currentLatLng, 1000);
        }
        enterNr.setVisibility(View.VISIBLE);
        digits.setVisibility(View.VISIBLE);
        // The buttons are always re-enabled on return, including after a rent that disabled them.
        enableConfirm();
        ((CABCoreMain) getActivity()).showToolBar();
        digits.requestFocus();
        imm = (InputMethodManager) getActivity().getSystemService(
                getActivity().INPUT_METHOD_SERVICE);
        imm.showSoftInput(digits, 0);
        // The flashlight is fetched on each resume because onPause releases the camera.
        flashlight = FlashlightUtil.getFlashlight();
    }

    /**
     * Shows every bike, unfiltered, in rows of three, drawn from the same source that
     * showSuggestionBikes uses. For example, 5 bikes give two rows of three and two buttons.
     */
    public void addBikesToLayout() {
        stationBikesLayout.removeAllViews();
        int bikes;
        if (selectedLocation == null) {
            bikes = resultBikes.size();
        } else {
            bikes = selectedLocation.getFreeBikes().size();
        }
        ArrayList<Bike> rows = null;
        int rowsCount = (int) Math.ceil(bikes / 3f);

        int btnCount = 0;

        if (selectedLocation == null) {
            rows = resultBikes;
        } else {
            rows = selectedLocation.getFreeBikes();
        }
        for (int i = 0; i < rowsCount; i++) {
            LinearLayout l = new LinearLayout(getActivity());
            l.setOrientation(LinearLayout.HORIZONTAL);
            l.setWeightSum(1.0f);
            for (int j = 0; j < 3; j++) {
                if (btnCount < rows.size()) {
                    Button button = new Button(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.weight = 0.33f;
                    button.setLayoutParams(params);
                    button.setText(rows.get(btnCount).getBikeNumber());
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Picking a bike fills the digit field, and then shows the confirm
                            // panel directly, whatever the watcher decides.
                            bikeNrToRent = button.getText().toString();
                            digits.setText(bikeNrToRent);
                            confirmLabel.setVisibility(View.VISIBLE);
                            stationBikesLayout.setVisibility(View.GONE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            nearLabel.setVisibility(View.GONE);
                        }
                    });
                    button.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.abc_btn_borderless_material));
                    l.addView(button);
                    btnCount++;
                }
            }

            stationBikesLayout.addView(l);
        }
    }
}
