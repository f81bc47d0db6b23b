/*
 * Lets the user rent a bike at a station by typing its 4 to 5 digit number on an on-screen or
 * hardware keypad, or by tapping one of the nearby free bikes shown in a grid. On resume it asks
 * CABServiceHelper for available bikes near the last user location and waits for a local broadcast
 * keyed by the request ID. The broadcast result is parsed into resultBikes, and each change to the
 * typed digits narrows or widens filteredBikes by number prefix, which feeds the grid adapter. The
 * confirm button either rents online through the hosting CABCoreMain or, for a customer who is not
 * validated, opens a rent confirmation dialog.
 */
package de.fenvonia.callabike.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.apiclient.data.Bike;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.RentLocation;
import de.fenvonia.callabike.apiclient.lib.CABObject;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.custom.VectorKeyboard;
import de.fenvonia.callabike.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabike.dialogs.SimpleMessageDialog;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.ui.animation.AnimatedEditNumbers;
import de.fenvonia.callabike.ui.animation.ScrollHeaderListener;
import de.fenvonia.callabike.util.Flashlight;
import de.fenvonia.callabike.util.FlashlightUtil;
import de.fenvonia.callabike.util.TimeoutHolder;

import java.util.ArrayList;

import javax.inject.Inject;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

import timber.log.Timber;

public class StationBikeRentFragment extends CABBaseFragment {

    /**
     * Key under which the typed digits are saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String BUNDLE_KEY_DIGITS = "bundle.digits";
    /**
     * Passed as the maximum bike count of the nearby search and used as the initial capacity of
     * resultBikes.
     */
    private static final int BIKE_COUNT = 20;
    /**
     * A typed number counts as rentable from 4 digits on; AnimatedEditNumbers is limited to 5
     * digits in onCreateView.
     */
    private static final int MIN_BIKE_NUMBER_DIGITS_COUNT = 4;
    private static final int MAX_BIKE_NUMBER_DIGITS_COUNT = 5;
    private static final int ENTER_KEY_CODE = KeyEvent.KEYCODE_ENTER;
    private static final int BACKSPACE_KEY_CODE = KeyEvent.KEYCODE_DEL;

    @Inject AnalyticManager analyticManager;

    private AnimatedEditNumbers digits;
    private KeyboardView keyboardView;
    private FloatingActionButton confirmButton;
    private GridButtonAdapter stationBikesAdapter;
    private GridView stationBikesLayout;
    private BroadcastReceiver resultReceiver;
    /**
     * Every free bike from every rent location in the latest search; cleared in onResume before a
     * new search starts.
     */
    private ArrayList<Bike> resultBikes;
    private Flashlight flashlight;
    /**
     * Digits as they stood after the previous filter pass; showBikesFiltered compares its length
     * with the current input to tell whether the input grew.
     */
    private String filterString = "";
    /**
     * Subset of resultBikes whose numbers start with the typed digits. Null means it must be
     * rebuilt from resultBikes on the next filter pass.
     */
    private ArrayList<Bike> filteredBikes;
    /**
     * Number the confirm button will rent; the empty string means nothing is selected, and the
     * confirm click does nothing then.
     */
    private String bikeNrToRent;
    /**
     * Number set through setRentDetails; when non-empty, onResume prefills the digits with it and
     * shows the confirm button.
     */
    private String bikeRemoteNr = null;
    private TimeoutHolder<String> commissionPartner;
    private RelativeLayout nearLabelLayout;

    public StationBikeRentFragment() {
        this.bikeNrToRent = "";

        // Fills the @Inject field analyticManager through the app-wide component.
        App.getComponent().inject(this);
    }

    /**
     * Call this before the fragment resumes, because onResume is where bikeRemoteNr is read;
     * commissionPartner is passed unchanged to every rent call.
     */
    public void setRentDetails(String bikeRemoteNr, TimeoutHolder<String> commissionPartner) {
        this.bikeRemoteNr = bikeRemoteNr;
        this.commissionPartner = commissionPartner;
    }

    public void setDigitText(String digitText) {
        digits.setNumbers(digitText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_station_bikes_rent, container, false);

        confirmButton = (FloatingActionButton) rootView.findViewById(R.id.station_bikes_rent_confirm);
        digits = (AnimatedEditNumbers) rootView.findViewById(R.id.station_bikes_digits);
        nearLabelLayout = (RelativeLayout) rootView.findViewById(R.id.rent_station_bikes_near_layout);
        keyboardView = (KeyboardView) rootView.findViewById(R.id.station_bikes_keyboard);
        // Created here and never replaced, so later code can clear and refill it without null
        // checks.
        resultBikes = new ArrayList<>(BIKE_COUNT);

        stationBikesAdapter = new GridButtonAdapter();
        stationBikesLayout = (GridView) rootView.findViewById(R.id.station_bikes_layout);
        stationBikesLayout.setAdapter(stationBikesAdapter);
        // The confirm button stays hidden until at least 4 digits are typed, a grid bike is tapped
        // or a remote number is preset.
        confirmButton.hide();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (!"".equals(bikeNrToRent)) {
                    // A validated customer rents at once; otherwise the rent dialog is shown for
                    // the same number.
                    if (CustomerData.getCurrent().isValidated()) {
                        // The button stays disabled until onResume or clickedOK with the error
                        // request code enables it again.
                        disableConfirm();

                        ((CABCoreMain) getActivity()).rentBikeOnline(bikeNrToRent, commissionPartner);

                        analyticManager.sendEvent("booking", "created", "by-number");
                    } else {

                        showLoginDialog(bikeNrToRent);

                    }
                }
            }
        });

        digits.setInputData(MAX_BIKE_NUMBER_DIGITS_COUNT, R.layout.view_number);

        // For example, "123" hides confirm and clears bikeNrToRent; "1234" shows confirm and keeps
        // the nearby grid visible; "12345" shows confirm and hides the grid, because no longer
        // number can follow.
        digits.setTextChangedListener(new AnimatedEditNumbers.TextChangeListener() {
            @Override public void textChanged(String text) {
                // Scrolls the grid back to the top so the newly filtered list starts from its
                // first row.
                stationBikesLayout.scrollTo(0, 0);
                if (text.length() >= MIN_BIKE_NUMBER_DIGITS_COUNT) {
                    bikeNrToRent = text;
                    showConfirm();
                    if (MAX_BIKE_NUMBER_DIGITS_COUNT == text.length()) {
                        hideNearest();
                    } else {
                        showNearest();
                    }
                } else {
                    hideConfirm();
                    bikeNrToRent = "";
                }
                showBikesFiltered();
            }
        });

        createKeyboard();

        // Restores digits that were typed before the view was recreated; setNumbers is given
        // whatever string was saved.
        if (savedInstance != null) {
            String restoredText = savedInstance.getString(BUNDLE_KEY_DIGITS);
            digits.setNumbers(restoredText);
        }

        return rootView;
    }

    /**
     * Handles hardware key releases and returns true only when it consumed the key. Enter with 4
     * or 5 digits triggers the confirm click, and Enter is consumed even when the length is wrong.
     * Backspace drops the last digit, and a key that yields '0' to '9' goes to the digit view.
     * Key-down events and any other keys return false so the caller can handle them.
     */
    public boolean processKeyEvent(KeyEvent event) {
        if (KeyEvent.ACTION_UP == event.getAction()) {
            int metaState = event.getMetaState();
            // Uses the meta state so the character matches what the key produces with its current
            // modifiers.
            Character unicodeAscii = (char) event.getUnicodeChar(metaState);
            String currentText = digits.toString();
            int keyCode = event.getKeyCode();
            if (keyCode == ENTER_KEY_CODE) {
                if (currentText.length() >= MIN_BIKE_NUMBER_DIGITS_COUNT && currentText.length() <= MAX_BIKE_NUMBER_DIGITS_COUNT) {
                    confirmButton.performClick();
                }
                return true;
            } else if (keyCode == BACKSPACE_KEY_CODE) {
                if (currentText.length() >= 1) {
                    setDigitText(currentText.substring(0, currentText.length() - 1));
                }
                return true;
            } else if (unicodeAscii >= '0' && unicodeAscii <= '9') {
                digits.onKeyPress(event.getKeyCode());
                return true;
            }
        }

        return false;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionbar = ((CABCoreMain) getActivity()).getSupportActionBar();
        actionbar.setTitle(getResources().getString(R.string.station_bike_title));
    }

    /**
     * Sets the keyboard again so the key layout is inflated for the new configuration.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        createKeyboard();
    }

    /**
     * Each soft key press is sent to the digit view as its primary code; the other listener
     * callbacks do nothing.
     */
    private void createKeyboard() {
        keyboardView.setKeyboard(new VectorKeyboard(getActivity(), R.xml.layout_station_keyboard));
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override public void onKey(int primaryCode, int[] keyCodes) {
                digits.onKeyPress(primaryCode);
            }

            @Override public void swipeUp() {}
            @Override public void swipeRight() {}
            @Override public void swipeLeft() {}
            @Override public void swipeDown() {}
            @Override public void onPress(int primaryCode) {}
            @Override public void onRelease(int primaryCode) {}
            @Override public void onText(CharSequence text) {}
        });
    }

    /**
     * Frees the flashlight's camera while paused. Also invalidates the grid and removes its scroll
     * listener, which onResume attaches again.
     */
    @Override public void onPause() {
        super.onPause();

        if (flashlight != null) {
            flashlight.releaseCamera();
        }
        stationBikesAdapter.notifyDataSetInvalidated();
        stationBikesLayout.setOnScrollListener(null);
    }

    @Override public void onResume() {
        super.onResume();

        analyticManager.sendScreen(getActivity(), "rent-nr");

        // Starts each resume with an empty result; nulling filteredBikes makes the next filter
        // pass copy from the fresh resultBikes.
        resultBikes.clear();
        filteredBikes = null;
        // A preset remote number is typed in, selected and made confirmable, and the nearby grid
        // is hidden.
        if(!TextUtils.isEmpty(bikeRemoteNr)) {
            setDigitText(bikeRemoteNr);
            bikeNrToRent = bikeRemoteNr;
            enableConfirm();
            showConfirm();
            hideNearest();
        }
        // If there is no last known location or no service helper, no search is made and the grid
        // stays empty.
        startSearchQuery(getCABApplication().getLastUserLocation());

        digits.setVisibility(View.VISIBLE);
        // Always enables the button here, so a disable from an earlier rent attempt does not
        // outlast a pause.
        enableConfirm();
        ((CABCoreMain) getActivity()).showToolbar();

        digits.requestFocus();

        // The scroll listener is given the "near" label layout; it is removed again in onPause.
        ScrollHeaderListener gridListener = new ScrollHeaderListener(nearLabelLayout);
        stationBikesLayout.setOnScrollListener(gridListener);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_KEY_DIGITS, digits.toString());
    }

    /**
     * Unregisters the current search receiver and detaches the text listener so neither one calls
     * into this fragment after it is destroyed.
     */
    @Override public void onDestroy() {
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        }
        digits.setTextChangedListener(null);

        super.onDestroy();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The flashlight is first obtained here, so the flash menu item exists only on devices
        // that report a flashlight.
        flashlight = FlashlightUtil.getFlashlight();
        if (flashlight.deviceHasFlashlight()) {
            inflater.inflate(R.menu.station_bike_rent, menu);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggles the flashlight on and off; a device without one gets a short toast instead.
        if (id == R.id.flash_light) {
            if (flashlight.deviceHasFlashlight()) {
                if (flashlight.isFlashlightOn()) {
                    flashlight.turnOffFlashlight();
                } else {
                    flashlight.turnOnFlashlight();
                }
            } else {
                Toast.makeText(getActivity(), R.string.flashlight_not_accessible, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void clickedOK(int requestCode) {
        // Needed for SimpleMessageDialog
        // Re-enable the confirm button after an error dialog
        if (requestCode == 55555) {
            // 55555 is the request code that handleErrorCases gives every error dialog, so
            // dismissing one of them makes the confirm button usable again.
            enableConfirm();
        }
    }

    // retry rent booking
    public void retryRent() {
        // Repeats the confirm button's online rent with the same number and commission partner,
        // but sends no analytics event.
        disableConfirm();
        ((CABCoreMain) getActivity()).rentBikeOnline(bikeNrToRent, commissionPartner);
    }

    @Override public void clickedOther(int requestCode) {
        // Do nothing
    }

    private void showNearest() {
        stationBikesLayout.setVisibility(View.VISIBLE);
        nearLabelLayout.setVisibility(View.VISIBLE);
    }

    private void hideNearest(){
        stationBikesLayout.setVisibility(View.GONE);
        nearLabelLayout.setVisibility(View.GONE);
    }

    private void showConfirm() {
        confirmButton.show();
    }

    /**
     * Hiding the confirm button also shows the nearby grid again, since with fewer than 4 digits
     * the list is useful again.
     */
    private void hideConfirm(){
        showNearest();
        confirmButton.hide();
    }

    public void enableConfirm() {
        confirmButton.setEnabled(true);
    }

    public void disableConfirm() {
        confirmButton.setEnabled(false);
    }

    /**
     * Asks for up to BIKE_COUNT bikes around the location (also passing 1000) and listens for the
     * answer under the returned request ID.
     */
    protected void startSearchQuery(LatLng gpsLocation) {

        CABServiceHelper serviceHelper = CABServiceHelper.current();
        if (serviceHelper != null && gpsLocation != null) {
            long requestID = serviceHelper.getAvailableBikes(gpsLocation.latitude, gpsLocation.longitude, BIKE_COUNT, 1000);
            TraceLog.Log("search", "search request "+requestID);
            createResultReceiver(requestID);
        }
    }

    /**
     * Replaces any earlier receiver, so only the result of the most recent request is processed.
     * The broadcast action is the request ID as text, for example ID 42 listens for action "42".
     */
    protected void createResultReceiver(long thisRequestID) {
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        }
        resultReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {

                // Missing result codes count as -1, which differs from REQUEST_SUCCEEDED and so
                // goes down the error path.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab","station result code " + resultCode);
                if (resultCode != CABService.REQUEST_SUCCEEDED) {
                    handleErrorCases(resultCode, intent, -1);
                } else {
                    long resultForThisRequestID = intent.getLongExtra("REQUEST_ID", -1);
                    TraceLog.Log("hal","request id "+ resultForThisRequestID);
                    // Fetches the serialized response stored under the ID that the broadcast
                    // names.
                    byte[] serializedObject = CABServiceHelper.current().retrieveResult(resultForThisRequestID);
                    getRentLocations(serializedObject);
                }
            }
        };

        IntentFilter filter = new IntentFilter(String.valueOf(thisRequestID));
        TraceLog.Log("cab", "registered " + thisRequestID);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, filter);
    }

    /**
     * Error may be caused by:
     * <ul>
     * <li>Server overload</li>
     * <li>Request failed</li>
     * <li>Login failed</li>
     * <li>Soap fault</li>
     * </ul>
     */
    @Override
    protected void handleErrorCases(int resultCode, Intent intent, int methodStringId) {
        // Does nothing once the fragment is detached, since getString and the child fragment
        // manager need an attached fragment.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        SimpleMessageDialog dialog = null;
        switch (resultCode) {
            case CABService.REQUEST_SERVER_OVERLOAD:
                dialog = SimpleMessageDialog.newInstance(55555,
                        getString(R.string.error_title), null, getString(R.string.error_server_overload),
                        getString(R.string.cancel_button), getString(R.string.retry_btn));
                break;
            case CABService.REQUEST_ERROR:
                dialog = SimpleMessageDialog.newInstance(55555,
                        getString(R.string.error_title), null, getString(R.string.error_request),
                        getString(R.string.cancel_button), getString(R.string.retry_btn));
                break;
            // A failed login is only logged, and no dialog is shown for it.
            case CABService.REQUEST_LOGIN_FAILED:
                TraceLog.Log("hal", "login failed");
                break;
            case CABService.REQUEST_SOAP_FAULT:
                TraceLog.Log("hal", "soap fault");
                // A SOAP fault carries its own message in the result bundle, and that message is
                // shown as the dialog text.
                Bundle results = intent.getBundleExtra(CABServiceHelper.RESULT);
                String error = results.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);

                dialog = SimpleMessageDialog.newInstance(55555,
                        getString(R.string.error_title), null, error,
                        getString(R.string.cancel_button), getString(R.string.retry_btn));
                break;
        }

        if (dialog != null) {
            FragmentTransaction localFragmentTransaction = getChildFragmentManager().beginTransaction();
            localFragmentTransaction.add(dialog, "Error_Dialog");
            // Committing while allowing state loss lets the dialog be added even after the state
            // has been saved.
            localFragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Opens the rent confirmation dialog for a number. A matching bike from the search supplies
     * its own title; otherwise a bike is built from the bare number and titled with the rent label
     * plus the number.
     */
    public void showLoginDialog(String bikeNumber) {

        Bike busyBike = null;
        if (resultBikes != null) {
            for (Bike bike : resultBikes) {
                if (bike.getBikeNumber().equals(bikeNumber)) {
                    busyBike = bike;
                    break;
                }
            }
        }
        if (busyBike == null) {
            // if there are no bikes from the search, then create a bike with the according bike number.
            busyBike = new Bike(bikeNumber);
            RentBikeConfirmDialog rentBikeConfirmDialog = RentBikeConfirmDialog.Singleton.newInstance(busyBike);
            rentBikeConfirmDialog.setTitle(getString(R.string.station_bike_rent_bike) + " " + bikeNumber);
            rentBikeConfirmDialog.show(getChildFragmentManager(), "Rent_Dialog");
        } else {
            RentBikeConfirmDialog rentBikeConfirmDialog = RentBikeConfirmDialog.Singleton.newInstance(busyBike);
            rentBikeConfirmDialog.setTitle(busyBike.getBikeTitle(getResources()));
            rentBikeConfirmDialog.show(getChildFragmentManager(), "Rent_Dialog");
        }
    }

    /**
     * Parses the SOAP payload, where each property is one rent location, and appends all of their
     * free bikes to resultBikes. A parse fault is logged, and a null or empty result leaves the
     * list and the grid unchanged. The grid is refreshed only while the fragment is attached.
     */
    protected void getRentLocations(byte[] payload) {
        SoapObject result;

        try {
            result = SoapObject.parseResponse(payload);
        } catch (SoapFault soapFault) {
            Timber.e(soapFault);
            return;
        }

        if (result == null) {
            return;
        }

        int rentLocationsCount = result.getPropertyCount();
        if (rentLocationsCount != 0) {
            ArrayList<CABObject> rentLocs = new ArrayList<>(rentLocationsCount);
            // parse
            for (int i = 0; i < rentLocationsCount; i++) {
                SoapObject rentLoc = (SoapObject) result.getProperty(i);
                rentLocs.add(new RentLocation(rentLoc));
            }

            for (CABObject loc : rentLocs) {
                RentLocation rentLoc = (RentLocation) loc;
                resultBikes.addAll(rentLoc.getFreeBikes());
            }

            if (isAdded()) {
                showBikesFiltered();
            }
        }
    }

    /**
     * On Text changed.
     * This method updates filteredBikes list and refresh the grid.
     */
    protected void showBikesFiltered() {
        String typeNumber = digits.toString();
        int resultSize;
        int filterSize;

        if (filteredBikes == null) {
            filteredBikes = new ArrayList<>(resultBikes.size());
            filteredBikes.addAll(resultBikes);
        }

        filterSize = filterString.length();
        resultSize = typeNumber.length();

        if (filterSize < resultSize) {

            for (int i = 0; i < filteredBikes.size(); i++) {
                Bike bike = filteredBikes.get(i);
                String fullNrNumber = bike.getBikeNumber();

                if (!fullNrNumber.startsWith(typeNumber)) {
                    filteredBikes.remove(i);
                    // Steps the index back after a removal so the element that moved into slot i
                    // is checked too.
                    i--;
                }
            }

            addFilteredBikes(typeNumber);

        } else {

            addFilteredBikes(typeNumber);
        }

        stationBikesAdapter.notifyDataSetChanged();
        // Records the input that this pass filtered on, for the length check in the next call.
        filterString = digits.toString();
    }

    /**
     * This method adds all bike to filteredBikes list,
     * If bike number starts with the same digits.
     *
     * @param typeNumber - digits
     */
    private void addFilteredBikes(String typeNumber) {

        // Adds any search result that matches the prefix and is not in the list yet, so bikes
        // already listed are not added twice.
        for (int i = 0; i < resultBikes.size(); i++) {
            Bike bike = resultBikes.get(i);
            String fullNrNumber = bike.getBikeNumber();
            if (fullNrNumber.startsWith(typeNumber) && !filteredBikes.contains(bike)) {
                filteredBikes.add(bike);
            }
        }
    }

    /**
     * Grid Adapter
     */
    private class GridButtonAdapter extends BaseAdapter {

        /**
         * Reports zero rows until the first filter pass has created filteredBikes.
         */
        @Override
        public int getCount() {
            if (filteredBikes == null) {
                return 0;
            } else {
                return filteredBikes.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return filteredBikes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Button button;
            // Reuses a recycled Button when one is given; anything else leads to a new Button.
            if (convertView != null && convertView instanceof Button) {
                button = (Button) convertView;
            } else {
                button = new Button(getActivity());
            }

            // Each cell gets an equal share of the grid width, for example 600 px over 3 columns
            // gives 200 px buttons.
            int width = stationBikesLayout.getWidth()/stationBikesLayout.getNumColumns();
            AbsListView.LayoutParams buttonParams = new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            button.setLayoutParams(buttonParams);
            String buttonText = filteredBikes != null  && filteredBikes.get(position) != null ?  filteredBikes.get(position).getBikeNumber() : "";
            button.setText(buttonText);

            final Button boundButton = button;
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    // Only a finger lift selects the bike: its number becomes the rent number and
                    // fills the digits, confirm is shown and the grid is hidden. Other touch
                    // actions return false and are not consumed.
                    if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                        bikeNrToRent = boundButton.getText().toString();
                        setDigitText(bikeNrToRent);
                        showConfirm();
                        hideNearest();
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            button.setBackgroundColor(getResources().getColor(R.color.full_transparent));
            return button;
        }
    }
}
