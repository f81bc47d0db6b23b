/*
 * Lets the user pick and rent a bike. It shows free bikes, either from the station passed in the
 * intent or from a nearby search, as a grid of buttons three to a row. The user types a bike
 * number or taps a button, then confirms with Yes. Both the search and the rent call
 * CABServiceHelper, which returns a request id. A LocalBroadcastManager receiver registered under
 * that id then handles the result code and the raw SOAP bytes. The fields bikeNrToRent,
 * resultBikes, selectedLocation and searchFailed are shared by the listeners, the receivers and
 * the retry path of the error dialog (request code 55555).
 */
package de.fenvonia.callabikecore.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabikecore.dialogs.SimpleMessageDialog;
import de.fenvonia.callabikecore.remote.RemoteController;
import de.fenvonia.callabikecore.remote.RemoteRent;
import de.fenvonia.callabikelib.data.Bike;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.RentLocation;
import de.fenvonia.callabikelib.lib.CABObject;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * Activity that uses the base activity's hooks (clickedOK, clickedOther, handleErrorCases,
 * rentBikeOnline) for dialog results and for renting.
 */
public class StationBikeRentActivity extends CABBaseActivity {

	private TextView enterNr;
	private LinearLayout confirmLayout;
	private Button confirmYes;
	private Button confirmNo;
	private EditText digits;
	private LinearLayout stationBikesLayout;
	private ScrollView scrollView;
	/**
	 * Collects every button created by showSuggestionBikes and addBikesToLayout.
	 */
	private ArrayList<Button> bikesBtn = new ArrayList<Button>();
	/**
	 * Station passed as the "location" extra. When it is null, the grid shows resultBikes from a
	 * nearby search instead of this station's free bikes.
	 */
	private RentLocation selectedLocation;
	private BroadcastReceiver rentReceiver;
	private BroadcastReceiver resultReceiver;
	private Toolbar toolbar;
	/**
	 * Bike number that Yes will rent. An empty string means nothing is chosen yet. It is set when
	 * four or more digits are typed or a bike button is tapped.
	 */
	private String bikeNrToRent = "";
	private TextView confirmLabel;
	private TextView nearLabel;
	/**
	 * Value of the optional "bikeNr" extra, which is null when the extra is absent.
	 */
	private String bikeRemoteNr = "";
	private InputMethodManager imm;
	/**
	 * Bikes gathered from search results by getRentLocations. It must be non-null before a search
	 * result arrives, so onCreate creates it before any search starts.
	 */
	private ArrayList<Bike> resultBikes;
	/**
	 * Steers the retry button of the error dialog: the search receiver sets it true and the rent
	 * receiver sets it false, so clickedOther repeats whichever request failed last.
	 */
	private boolean searchFailed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_station_bikes_rent);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		// Runs before setupCallbacks and before the extras are read, because both use the view
		// fields it fills.
		fetchViews();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// Color the status bar
			getWindow().setStatusBarColor(
					ContextCompat.getColor(getApplicationContext(), R.color.color_primary_dark));
		}

		setupCallbacks();

		getSupportActionBar().setTitle(getResources().getString(R.string.station_bike_title));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			selectedLocation = (RentLocation) extras.getSerializable("location");
			bikeRemoteNr = (String) extras.getString("bikeNr");
			// With no station, searches a 1000 radius around the last known user position; the
			// grid fills only when the result broadcast arrives.
			if (selectedLocation == null) {
				resultBikes = new ArrayList<Bike>();
				LatLng currentLatLng = getCABApplication().getLastUserLocation();

				startSearchQuery(currentLatLng, 1000);

			} else {
				nearLabel.setText(getResources().getString(R.string.rent_station_bike_bikes_at_station));
				// A station with exactly one free bike prefills its number, and the text watcher
				// then switches to the confirm view once the number has four or more characters.
				if (selectedLocation.getFreeBikes().size() == 1) {
					digits.setText(selectedLocation.getFreeBikes().get(0).getBikeNumber());
				}

				addBikesToLayout();
			}
			// A preset number skips the grid and goes straight to the confirm view. resultBikes
			// gets a new empty list here, and a search is started only when a station was also
			// given. That search fills resultBikes, which findBikeByNr reads.
			if (bikeRemoteNr != null) {
				digits.setText(bikeRemoteNr);
				bikeNrToRent = bikeRemoteNr;

				resultBikes = new ArrayList<Bike>();
				enableConfirm();
				stationBikesLayout.setVisibility(View.GONE);
				confirmLayout.setVisibility(View.VISIBLE);
				confirmLabel.setVisibility(View.VISIBLE);
				nearLabel.setVisibility(View.GONE);
				
				LatLng currentLatLng = getCABApplication().getLastUserLocation();

				if (selectedLocation != null) {
					startSearchQuery(currentLatLng, 1000);
				}
			}
		}

		// Restores the typed number saved under "BIKENR" and re-enables the confirm buttons.
		if (savedInstanceState != null) {
			String bikeNr = savedInstanceState.getString("BIKENR");
			digits.setText(bikeNr);
			enterNr.setVisibility(View.VISIBLE);
			digits.setVisibility(View.VISIBLE);
			enableConfirm();
		}
		// Focuses the number field and opens the soft keyboard so the user can type at once.
		digits.requestFocus();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(digits, 0);
	}

	@Override
	public void clickedOK(int requestCode) {
		// 55555 is the request code of every error dialog built in handleErrorCases; its first
		// button re-enables Yes and No after disableConfirm.
		if (requestCode == 55555) {
			enableConfirm();
		}
	}

	@Override
	public void clickedOther(int requestCode) {
		// For the error dialogs this repeats the failed search or retries renting bikeNrToRent.
		// Request code 1 flags the app to switch to bookings and closes this screen.
		if (requestCode == 55555) {
			if (searchFailed) {
				startSearchQuery(getCABApplication().getLastUserLocation(), 1000);
			} else {
				disableConfirm();
				rentBikeOnline(bikeNrToRent);
			}
		} else if (requestCode == 1) {
			getCABApplication().setSwitchToBookings(true);
			finish();
		}
	}

	public void fetchViews() {
		stationBikesLayout = (LinearLayout) findViewById(R.id.station_bikes_layout);
		enterNr = (TextView) findViewById(R.id.station_bikes_enter_nr);
		confirmLayout = (LinearLayout) findViewById(R.id.station_bikes_rent_confirm);
		confirmYes = (Button) findViewById(R.id.station_bikes_rent_confirm_yes);
		confirmNo = (Button) findViewById(R.id.station_bikes_rent_confirm_no);
		digits = (EditText) findViewById(R.id.station_bikes_digits);
		confirmLabel = (TextView) findViewById(R.id.station_bike_rent_confirm_label);
		nearLabel = (TextView) findViewById(R.id.rent_station_bike_near_label);
		scrollView = (ScrollView) findViewById(R.id.scrollViewButtons);
	}

	/**
	 * Rebuilds the grid with only the bikes whose number starts with the typed prefix. For
	 * example, "12" matches "1234" and "1299", and "" matches every bike.
	 */
	protected void showSuggestionBikes(String digits) {

		stationBikesLayout.removeAllViews();
		ArrayList<Bike> bikes;

		if (selectedLocation == null) {
			bikes = resultBikes;
		} else {
			bikes = selectedLocation.getFreeBikes();
		}

		// The row count comes from the unfiltered list. For example, 7 bikes give ceil(7/3) = 3
		// rows; with 2 matches the first row holds both buttons and the other two rows are added
		// empty.
		double lineAmount = bikes.size();
		lineAmount = lineAmount / 3;
		lineAmount = Math.ceil(lineAmount);

		int i;
		int b = 0;
		final ArrayList<Bike> sortedBikes = new ArrayList<Bike>();

		for (Bike bike : bikes) {
			if (bike.getBikeNumber().startsWith(digits)) {
				sortedBikes.add(bike);
			}
		}

		for (i = 0; i < (int) lineAmount; i++) {
			LinearLayout row = new LinearLayout(StationBikeRentActivity.this);

			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setWeightSum((float) 1.0);

			// b runs across all rows over sortedBikes, so the buttons fill three per row, each
			// with weight 0.33 of the row's sum of 1.0.
			for (int c = 0; c < 3; c++) {
				if (b < sortedBikes.size()) {
					final Button button = new Button(StationBikeRentActivity.this);

					LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.33);
					button.setLayoutParams(buttonLayoutParams);
					button.setText(sortedBikes.get(b).getBikeNumber());
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a button selects that number and writes it into the field,
							// which also runs the text watcher before the confirm view is shown.
							bikeNrToRent = button.getText().toString();
							setDigitText(bikeNrToRent);
							confirmLabel.setVisibility(View.VISIBLE);
							stationBikesLayout.setVisibility(View.GONE);
							confirmLayout.setVisibility(View.VISIBLE);
							nearLabel.setVisibility(View.GONE);
						}

					});

					button.setBackground(ContextCompat.getDrawable(getApplicationContext(),
							R.drawable.abc_btn_borderless_material));

					bikesBtn.add(button);
					row.addView(button);
					b++;
				}
			}

			stationBikesLayout.addView(row);
		}
	}

	public void setDigitText(String text) {
		digits.setText(text);
	}

	@Override
	public void hideProgress() {

	}

	/**
	 * Does nothing when there is no service helper or no position (for example, no last location
	 * yet), so the grid stays empty.
	 */
	protected void startSearchQuery(LatLng searchPosition, int radius) {
		if (CABServiceHelper.current() != null && searchPosition != null) {

			long searchRequestId = CABServiceHelper.current().getAvailableBikes(searchPosition.latitude,
					searchPosition.longitude, 20, radius);
			TraceLog.Log("search", "search request " + searchRequestId);
			createResultReceiver(searchRequestId);
		}
	}

	/**
	 * Keeps only one search receiver. The previous one is unregistered first, so the result of an
	 * older request is no longer handled.
	 */
	protected void createResultReceiver(long requestId) {
		if (resultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		}

		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as -1 and falls into the error branch.
				int resultCode = intent.getIntExtra("RESULT_CODE", -1);

				TraceLog.Log("cab", "station result code " + resultCode);

				switch (resultCode) {
				// 0 means success, and the raw response is fetched from the helper by the request
				// id carried in the broadcast.
				case 0:
					long requestId = intent.getLongExtra("REQUEST_ID", -1);
					TraceLog.Log("hal", "request id " + requestId);
					byte[] resultRaw = CABServiceHelper.current().retrieveResult(requestId);

					getRentLocations(resultRaw);
					break;
				default:
					searchFailed = true;
					handleErrorCases(resultCode, intent, -1);
					break;
				}

			}
		};

		// The action string is the decimal request id, so request 42 listens for action "42".
		IntentFilter filter = new IntentFilter(String.valueOf(requestId));
		TraceLog.Log("cab", "registered " + requestId);
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
	}

	@Override
	protected void handleErrorCases(int resultCode, Intent intent, int postLoginAction) {
		switch (resultCode) {
		case -4:
			TraceLog.Log("hal", "login failed");
			break;
		case -2:
			TraceLog.Log("hal", "soap fault");

			Bundle resultBundle = intent.getBundleExtra(CABServiceHelper.RESULT);
			String message = resultBundle.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);

			if (!isFinishing()) {
				SimpleMessageDialog dialog = SimpleMessageDialog.newInstance(55555, getString(R.string.error_title), null, message,
						getString(R.string.cancel_button), getString(R.string.retry_btn));
				dialog.show(getSupportFragmentManager(), "ERRORDIALOG");
			}

			abortAfterError();
			break;
		case -3:
			TraceLog.Log("hal", "request error");

			abortAfterError();

			if (!isFinishing()) {
				SimpleMessageDialog dialog = SimpleMessageDialog.newInstance(55555, getString(R.string.error_title), null,
						getString(R.string.error_request), getString(R.string.cancel_button), getString(R.string.retry_btn));
				dialog.show(getSupportFragmentManager(), "ERRORDIALOG");
			}

			break;
		case -5:
			TraceLog.Log("hal", "request error");

			abortAfterError();

			if (!isFinishing()) {
				SimpleMessageDialog dialog = SimpleMessageDialog.newInstance(55555, getString(R.string.error_title), null,
						getString(R.string.error_server_overload), getString(R.string.cancel_button), getString(R.string.retry_btn));
				dialog.show(getSupportFragmentManager(), "ERRORDIALOG");
			}
			break;
		}
	}

	/**
	 * Parses a search response whose properties are stations. A null parse or a SoapFault returns
	 * without changing the grid, and so does a response with zero stations.
	 */
	protected void getRentLocations(byte[] resultRaw) {

		SoapObject result = null;
		try {
			result = SoapObject.parseResponse(resultRaw);
			if (result == null) {
				return;
			}
		} catch (SoapFault e1) {
			e1.printStackTrace();
			return;
		}

		int locationCount = result.getPropertyCount();

		if (locationCount != 0) {
			ArrayList<CABObject> locations = new ArrayList<>(locationCount);
			for (int i = 0; i < locationCount; i++) {
				SoapObject serverLocation = (SoapObject) result.getProperty(i);
				RentLocation rentLocation = new RentLocation(serverLocation);
				locations.add(rentLocation);
			}
			
			// Appends the free bikes of every returned station to resultBikes, in station order,
			// and then redraws the grid.
			if(locations != null){
				for(CABObject object : locations){
					ArrayList<Bike> bikes = ((RentLocation) object).getFreeBikes();
					for(Bike bike : bikes.toArray(new Bike[bikes.size()])){
						resultBikes.add(bike);
					}
				}
			}

			addBikesToLayout();
		}
	}

	public void disableConfirm() {
		confirmYes.setEnabled(false);
		confirmNo.setEnabled(false);
	}

	/**
	 * Exact-match linear search over resultBikes only, not the station's list. It returns null
	 * when the list is null or no number matches.
	 */
	public Bike findBikeByNr(String bikeNr) {

		if (resultBikes != null) {
			for (Bike bike : resultBikes) {
				if (bike.getBikeNumber().equals(bikeNr)) {
					return bike;
				}
			}
		}

		return null;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		savedInstanceState.putString("BIKENR", digits.getText().toString());
	}

	/**
	 * A known bike gets a title from its brand name, with a " [Pedelec]" tag for pedelecs, such as
	 * "Name Nr. 1234". An unknown number gets a Bike built from the number alone and a generic
	 * title.
	 */
	public void showLoginDialog(String bikeNr) {
		Bike bike = findBikeByNr(bikeNr);
		RentBikeConfirmDialog rentDialog;

		if (bike != null) {
			rentDialog = RentBikeConfirmDialog.newInstance(bike);
			if (bike.isPedelec()) {
				rentDialog.setDialogTitle(bike.getMarkeName() + " [Pedelec]" + " Nr. " + bike.getBikeNumber());
			} else {
				rentDialog.setDialogTitle(bike.getMarkeName() + " Nr. " + bike.getBikeNumber());
			}
			rentDialog.show(getSupportFragmentManager(), "Rent_Dialog");
		} else {
			Bike bike2 = new Bike(bikeNr);
			rentDialog = RentBikeConfirmDialog.newInstance(bike2);
			rentDialog.setDialogTitle(getString(R.string.station_bike_rent_bike) + " " + bike2.getBikeNumber());
			rentDialog.show(getSupportFragmentManager(), "Rent_Dialog");
		}
	}

	public void enableConfirm() {
		confirmYes.setEnabled(true);
		confirmNo.setEnabled(true);
	}

	/**
	 * Registers the receiver for the returned request id, then shows progress until the receiver's
	 * result arrives.
	 */
	@Override
	public void rentBikeOnline(String bikeNr) {
		long rentRequestId = CABServiceHelper.current().rentBike(bikeNr);
		createRentReceiver(rentRequestId, bikeNr);

		showProgress();
	}

	/**
	 * Same one-receiver pattern as createResultReceiver. bikeNr is captured so the success path
	 * can pass it to rentInfo or rentRemoteInfo.
	 */
	private void createRentReceiver(final long requestId, final String bikeNr) {
		if (rentReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(rentReceiver);
		}

		rentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				hideProgress();
				int resultCode = intent.getIntExtra("RESULT_CODE", -1);

				TraceLog.Log("cab", "station result code " + resultCode);

				switch (resultCode) {
				case 0:
					long resultId = intent.getLongExtra("REQUEST_ID", -1);
					TraceLog.Log("hal", "request id " + resultId);
					byte[] bs = CABServiceHelper.current().retrieveResult(requestId);

					SoapObject response;
					// A response that cannot be parsed is handled as request error -3, and the
					// confirm buttons are enabled again.
					try {
						response = SoapObject.parseResponse(bs);
					} catch (SoapFault e) {
						e.printStackTrace();
						searchFailed = false;
						handleErrorCases(-3, intent, -1);
						hideProgressDialog();
						enableConfirm();
						return;
					}

					// The response carries OpeningCode and rentTime. A code of "----" goes to
					// rentRemoteInfo without a code, and any other code goes to rentInfo.
					String code = response.getProperty("OpeningCode").toString();

					String time = response.getProperty("rentTime").toString();

					if (code.equals("----")) {

						// The remote controller's callback is passed on only when the rent is
						// remote-controlled and its RemoteRent return flag is set; otherwise the
						// callback is null.
						if (RemoteController.current.remoteControlledRent()) {
							if (((RemoteRent) RemoteController.current.getRemoteControl()).getReturn()) {
								rentRemoteInfo(bikeNr, RemoteController.current.getCallback());
							} else {
								rentRemoteInfo(bikeNr, null);
							}
						} else {
							rentRemoteInfo(bikeNr, null);
						}

					} else {
						if (RemoteController.current.remoteControlledRent()) {
							if (((RemoteRent) RemoteController.current.getRemoteControl()).getReturn()) {
								rentInfo(bikeNr, code, time, RemoteController.current.getCallback());
							} else {
								rentInfo(bikeNr, code, time, null);
							}
						} else {
							rentInfo(bikeNr, code, time, null);
						}
					}

					hideProgressDialog();

					break;

				default:
					searchFailed = false;
					handleErrorCases(resultCode, intent, -1);
					hideProgressDialog();
					break;
				}

			}
		};

		IntentFilter filter = new IntentFilter(String.valueOf(requestId));
		TraceLog.Log("cab", "registered " + requestId);
		LocalBroadcastManager.getInstance(this).registerReceiver(rentReceiver, filter);
	}

	public void setupCallbacks() {

		// Yes acts only once a number is chosen. It disables both buttons against a second tap,
		// then either rents at once for a validated customer or asks for confirmation in
		// showLoginDialog.
		confirmYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (bikeNrToRent != "") {

					showProgress();
					disableConfirm();
					if (CustomerData.getCurrent().isValidated()) {
						rentBikeOnline(bikeNrToRent);
					} else {
						showLoginDialog(bikeNrToRent);
					}

				}
			}
		});

		confirmNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No goes back to the grid. Clearing the field makes the text watcher rebuild the
				// suggestions with the empty prefix, which lists every bike.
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

		// The threshold is four characters: "123" shows the filtered suggestions and clears
		// bikeNrToRent, while "1234" selects that number and shows the confirm view.
		digits.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

				if (s.toString() != null) {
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
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		digits.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Hides the soft keyboard when the number field loses focus.
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(digits.getWindowToken(), 0);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume shows the up button and the input views and enables the confirm buttons, so
		// a disabled state does not outlast a pause.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		enterNr.setVisibility(View.VISIBLE);
		digits.setVisibility(View.VISIBLE);

		enableConfirm();
	}

	@Override
	public void onDestroy() {
		// Unregisters both receivers so that no late search or rent result reaches the destroyed
		// activity.
		if (resultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		}
		if (rentReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(rentReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Draws every candidate bike without a prefix filter, from the station when one is set and
	 * otherwise from resultBikes. For example, 5 bikes give ceil(5/3.0) = 2 rows of 3 and 2
	 * buttons.
	 */
	public void addBikesToLayout() {
		stationBikesLayout.removeAllViews();

		double lineAmount;
		int bikeCount;

		if (selectedLocation == null) {
			bikeCount = resultBikes.size();
		} else {
			bikeCount = selectedLocation.getFreeBikes().size();
		}

		lineAmount = bikeCount / 3.0;
		lineAmount = Math.ceil(lineAmount);

		int i;
		int b = 0;

		ArrayList<Bike> bikes;

		if (selectedLocation == null) {
			bikes = resultBikes;
		} else {
			bikes = selectedLocation.getFreeBikes();
		}

		for (i = 0; i < (int) lineAmount; i++) {
			LinearLayout row = new LinearLayout(StationBikeRentActivity.this);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setWeightSum((float) 1.0);

			for (int c = 0; c < 3; c++) {
				if (b < bikes.size()) {
					final Button button = new Button(StationBikeRentActivity.this);
					bikesBtn.add(button);
					LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.33);
					button.setLayoutParams(buttonLayoutParams);
					button.setText(bikes.get(b).getBikeNumber());
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							bikeNrToRent = button.getText().toString();
							digits.setText(bikeNrToRent);
							confirmLabel.setVisibility(View.VISIBLE);
							stationBikesLayout.setVisibility(View.GONE);
							confirmLayout.setVisibility(View.VISIBLE);
							nearLabel.setVisibility(View.GONE);
						}

					});

					button.setBackground(ContextCompat.getDrawable(getApplicationContext(),
							R.drawable.abc_btn_borderless_material));

					row.addView(button);
					b++;
				}
			}

			stationBikesLayout.addView(row);
		}
	}
}
