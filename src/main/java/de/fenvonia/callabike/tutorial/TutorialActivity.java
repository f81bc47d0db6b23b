/*
 * Runs the onboarding screen. It shows a pager of illustration slides that advances on a timer, a
 * row of dot indicators, and a button set that depends on whether the current customer is
 * validated. The slide set comes from a city picked in the search box, or from the city nearest
 * the device's last known location, and both paths end in buildAdapterImageSlider. That method
 * stops the old timer, rebuilds the dots, sets a new adapter and starts a new timer. Location
 * access goes through TutorialActivityPermissionsDispatcher, which calls back into
 * actOnLocationPermissionGranted and showExplainDialog. EventBus events, received between onCreate
 * and onDestroy, hide the drop-down or close the screen after a login.
 */
package de.fenvonia.callabike.tutorial;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;

import de.fenvonia.callabike.CABBaseActivity;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.constants.IntentKeys;
import de.fenvonia.callabike.custom.SearchBox;
import de.fenvonia.callabike.dialogs.DialogCreator;
import de.fenvonia.callabike.dialogs.ISimpleDialog;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.tutorial.event.DismissDropDownEvent;
import de.fenvonia.callabike.tutorial.event.LoginSuccessEvent;
import de.fenvonia.callabike.tutorial.model.TutorialCity;
import de.fenvonia.callabike.tutorial.model.bikecities.BikeCity;
import de.fenvonia.callabike.tutorial.model.bikecities.BikeCityInfo;
import de.fenvonia.callabike.ui.LoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.PermissionRequest;

/**
 * Implements ISimpleDialog so dialog button clicks come back through clickedOK and clickedOther,
 * keyed by the dialog id.
 */
public class TutorialActivity extends CABBaseActivity implements ISimpleDialog {
    /**
     * Asset path read by loadJSONFromAsset; its contents are parsed into BikeCityInfo to find the
     * nearest city.
     */
    private static final String JSON_FILE_URL =
            "bikecities/cities.json";
    /**
     * Returned by getClosestCity when the asset can't be read, no location is known or the city
     * list is empty.
     */
    private static final String DEFAULT_CLOSEST_CITY = "Berlin";
    private static final int PARAMS_MARGIN_LEFT_RIGHT = 12;
    private static final int PARAMS_MARGIN_TOP_BOTTOM = 0;
    /**
     * The first auto-swipe runs 4.5 s after the timer starts, then one runs every 3 s.
     */
    private static final long DELAY_MS = 4500; //delay in milliseconds before task is to be executed
    private static final long PERIOD_MS = 3000; // time in milliseconds between successive task executions.
    /**
     * Dialog id acted on in clickedOK; clicks from other dialog ids are ignored.
     */
    public static final int DIALOG_LOCATION_SERVICE = 1;

    private LinearLayout pagerIndicator;
    private ImageView[] dots;
    private ViewPager mViewPager;
    /**
     * Counts idle states reached on the last page; the second one wraps the pager back to page 0.
     */
    private int counter = 0;
    /**
     * Next page for the auto-swipe; reset to 0 on every rebuild and overwritten by onPageSelected
     * on every page change.
     */
    private int currentPage;
    private TextView txtLocation;
    private SearchBox search;
    private View backgroundView;
    /**
     * Null whenever no auto-swipe is scheduled.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the two @Subscribe handlers only run
        // during the activity's lifetime.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_tutorial);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mViewPager = findViewById(R.id.illustration_pager);
        pagerIndicator = findViewById(R.id.view_pager_count_dots);
        txtLocation = findViewById(R.id.register_txt_location);
        backgroundView = findViewById(R.id.background_image_view);

        // Validated customers get OK and feedback buttons; everyone else gets register, login and
        // try-out buttons.
        final boolean userLoggedIn = CustomerData.getCurrent().isValidated();
        if (userLoggedIn) {
            findViewById(R.id.logged_button_container).setVisibility(View.VISIBLE);
            findViewById(R.id.register_btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TutorialActivity.this.onBackPressed();
                }
            });
            findViewById(R.id.register_feed_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentStarter.mailTo(TutorialActivity.this, getString(R.string.feedback_email));
                }
            });
        } else {
            findViewById(R.id.register_button_container).setVisibility(View.VISIBLE);
            findViewById(R.id.register_register).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getString(R.string.external_signup_url);
                    IntentStarter.startBrowserIntent(TutorialActivity.this, url);
                }
            });
            findViewById(R.id.register_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The background view is shared with LoginActivity under this transition name,
                    // so it animates from one screen to the next.
                    ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(TutorialActivity.this, backgroundView, "transition.background");
                    Intent intentLogin = new Intent(TutorialActivity.this, LoginActivity.class);
                    intentLogin.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The location label's current text, such as the detected city, goes to the
                    // login screen together with this class's name as the caller.
                    intentLogin.putExtra(IntentKeys.CITY_NAME.name(), txtLocation.getText().toString());
                    intentLogin.putExtra(IntentKeys.CALLER.name(), TutorialActivity.class.getCanonicalName());
                    startActivity(intentLogin, transitionActivityOptions.toBundle());
                }
            });
            findViewById(R.id.register_try_out).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentStarter.startMainActivity(TutorialActivity.this);
                }
            });
        }

        // The keys of this map are the suggestions offered by the search box.
        final Map<String, TutorialCity> tutorialCities = TutorialCity.getAllCities(getApplicationContext());
        final List<String> cityNames = new ArrayList<>(tutorialCities.keySet());

        // With no city known yet, the default slide set is shown.
        buildAdapterImageSlider(tutorialCities, null);
        search = findViewById(R.id.searchbox);
        search.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cityNames));
        search.setHint(R.string.city_choose_hint);
        // If the permission is already held, the nearest city is looked up at once; otherwise the
        // lookup waits for a tap on the location icon, which may ask for the permission.
        if (checkLocationPermissionGranted())
            TutorialActivityPermissionsDispatcher.actOnLocationPermissionGrantedWithPermissionCheck(this);
        else {
            findViewById(R.id.register_img_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TutorialActivityPermissionsDispatcher.actOnLocationPermissionGrantedWithPermissionCheck(TutorialActivity.this);
                }
            });
        }
        txtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchLocationIfNotVisible();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Window enter transitions exist only from API 21, so the transition is cleared only
        // there.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setEnterTransition(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the background timer so it stops posting swipes to this activity's pager.
        stopTimer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the whole asset as UTF-8 into a buffer sized by available(). It returns null if
     * opening or reading throws, and getClosestCity then falls back to the default city.
     */
    public String loadJSONFromAsset() {

        String json = null;
        try {
            InputStream is = this.getAssets().open(JSON_FILE_URL);
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }


    /**
     * Cancels and drops the running timer, if any; when none is running it does nothing.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shows the slides of the city named currentLocation, or the default set
     * ICE_STANDORT_IMAGE_SLIDE when the name is null or not a key of allCities. It stops the
     * previous timer first, so only one timer ever drives the pager.
     */
    private void buildAdapterImageSlider(Map<String, TutorialCity> allCities, String currentLocation) {
        stopTimer();
        // Old dots are removed before setPageViewIndicator adds one dot per slide of the new set.
        pagerIndicator.removeAllViews();
        currentPage = 0;
        final TutorialCity city = currentLocation != null ? allCities.get(currentLocation) : null;
        PagerAdapter pagerAdapter;
        if (city != null) {
            pagerAdapter = new IllustrationAdapter(city.getImageSliderItems());
            setPageViewIndicator(city.getImageSliderItems().size());
            autoSwipePageView(city.getImageSliderItems());
        } else {
            pagerAdapter = new IllustrationAdapter(ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE);
            setPageViewIndicator
                    (ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE.size());
            autoSwipePageView(ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE);
        }


        mViewPager.setAdapter(pagerAdapter);
        // Drops the listener from the previous build, so only one listener updates the dots and
        // the counter.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (ImageView dot : dots) {
                    dot.setImageResource(R.drawable.non_selected_dot);
                }
                // The modulo keeps the index inside the dots array.
                dots[position % dots.length].setImageResource(R.drawable.selected_dot);
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acts only once a scroll has settled. Example with 3 pages: settling on page 2
                // raises counter to 1, a second settle on page 2 raises it to 2 and scrolls to
                // page 0; settling on page 0 or 1 resets it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    final int current = mViewPager.getCurrentItem();
                    final int lastPage = mViewPager.getAdapter().getCount() - 1;

                    if (current < lastPage) {
                        counter = 0;
                    } else if (current == lastPage) {
                        counter++;
                        if (counter == 2) {
                            mViewPager.setCurrentItem(0, true);
                            counter = 0;
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing while the search box is visible. Otherwise it clears the box and installs a
     * handler for the next entry the user chooses.
     */
    private void showSearchLocationIfNotVisible() {
        if (search.getVisibility() != View.VISIBLE) {
            search.setVisibility(View.VISIBLE);
            search.deleteText();
            search.setSearchTarget(new SearchBox.SearchTarget() {
                @Override
                public void searchFor(String province) {
                    final Map<String, TutorialCity> allCities =
                            TutorialCity.getAllCities(getApplicationContext());
                    List<String> cityNameList = new ArrayList<>(allCities.keySet());
                    search.setVisibility(View.GONE);
                    // Choosing the first name in the map's key order re-runs the location lookup
                    // instead of selecting that city. Any other text becomes the label and picks
                    // that city's slides, or the default set if the text isn't a key.
                    if (province.equalsIgnoreCase(cityNameList.get(0))) {
                        TutorialActivityPermissionsDispatcher.actOnLocationPermissionGrantedWithPermissionCheck(TutorialActivity.this);
                    } else {
                        txtLocation.setText(province);
                        buildAdapterImageSlider(allCities, province);
                    }
                }
            });
        }
    }

    /**
     * True only when ACCESS_FINE_LOCATION is granted to this app or its caller.
     */
    private boolean checkLocationPermissionGranted() {
        return getApplicationContext().checkCallingOrSelfPermission(Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * add auto swipe : Build handler to swipe and update current viewpager page
     * and also take care of resetting current page .
     */
    private void autoSwipePageView(final List<ImageSliderItem> resultImageSlide) {
        // The handler is created on the calling thread, here the main thread, so Update changes
        // the pager on the UI thread while the Timer fires on its own thread.
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps after the last slide. Example with 3 slides: ticks show pages 0, 1 and 2,
                // leaving currentPage at 3, so the next tick resets it and shows page 0.
                if (currentPage == resultImageSlide.size()) {
                    currentPage = 0;
                }
                mViewPager.setCurrentItem(currentPage++, true);
            }
        };


        // Reached only from buildAdapterImageSlider after stopTimer, so no earlier timer is left
        // running.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, DELAY_MS, PERIOD_MS);
    }

    /**
     * Makes one unselected dot per slide and marks the first as selected. Touching a dot jumps the
     * pager to that dot's page and consumes the touch.
     */
    private void setPageViewIndicator(int size) {
        dots = new ImageView[size];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageResource(R.drawable.non_selected_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                            .WRAP_CONTENT);
            params.setMargins(PARAMS_MARGIN_LEFT_RIGHT, PARAMS_MARGIN_TOP_BOTTOM,
                    PARAMS_MARGIN_LEFT_RIGHT, PARAMS_MARGIN_TOP_BOTTOM);
            // The touch listener needs a final copy of the loop index.
            final int presentPosition = i;
            dots[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mViewPager.setCurrentItem(presentPosition);
                    return true;
                }
            });
            pagerIndicator.addView(dots[i], params);
        }
        dots[0].setImageResource(R.drawable.selected_dot);
    }

    /**
     * Parses the bundled city list and returns the name of the city closest to currentLocation. It
     * returns DEFAULT_CLOSEST_CITY when the location is null or the JSON couldn't be loaded.
     */
    private String getClosestCity(Location currentLocation) {
        String cityName = DEFAULT_CLOSEST_CITY;
        final String json = loadJSONFromAsset();
        if (json != null && currentLocation != null) {
            Gson gson = new Gson();
            final BikeCityInfo bikeCityInfo = gson.fromJson(json, BikeCityInfo.class);
            final List<BikeCity> bikeCityList = bikeCityInfo.getBikeCity();
            final LatLng latLng = new LatLng(currentLocation.getLatitude(),
                    currentLocation.getLongitude());
            // -1 means no city has been measured yet, so the first city is always taken. Example:
            // distances of 5000 m and then 2000 m pick the second city, and a tie keeps the
            // earlier one.
            double minDistance = -1f;
            for (BikeCity bikeCity : bikeCityList) {
                final double lat = Double.parseDouble(bikeCity.getGeoPos().getLat());
                final double lon = Double.parseDouble(bikeCity.getGeoPos().getLon());
                // Great-circle distance in metres between the device and the city.
                final double distance = SphericalUtil
                        .computeDistanceBetween(latLng, new LatLng(lat, lon));
                if (minDistance == -1f || distance < minDistance) {
                    minDistance = distance;
                    cityName = bikeCity.getName();
                }
            }
        }
        return cityName;
    }

    /**
     * Called directly, or through the dispatcher, only once the fine location permission is held.
     */
    void actOnLocationPermissionGranted() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, showLocationMsg is shown; with only GPS off, showGPSLocationMsg
        // is shown. The last location is fetched only when GPS is on.
        if (!gps_enabled && !network_enabled) {
            showLocationMsg();
        } else if (!gps_enabled) {
            showGPSLocationMsg();
        } else {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices
                    .getFusedLocationProviderClient(this);
            fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    Location currentLocation = null;
                    // A failed task leaves the location null, and getClosestCity then returns the
                    // default city.
                    if (task.isSuccessful()) {
                        currentLocation = task.getResult();
                    }
                    final String city = getClosestCity(currentLocation);
                    final Map<String, TutorialCity> allCities =
                            TutorialCity.getAllCities(getApplicationContext());

                    buildAdapterImageSlider(allCities, city);
                    txtLocation.setText(getResources().getString(R.string.tutorial_city_name
                            , city));
                    // Puts the detected city into the search box text as well as the label.
                    search.setText(city);
                }
            });
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which continues only for its own request code and
        // only when every permission was granted.
        TutorialActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void showExplainDialog(PermissionRequest request) {
        // The dialog receives the pending request and decides whether it proceeds or is cancelled.
        DialogCreator.createPermissionRationalDialog(this, request).show();
    }

    @Override
    public void clickedOK(int dialog) {
        switch (dialog) {
            case DIALOG_LOCATION_SERVICE:
                // Opens the system location settings so the user can turn location on.
                IntentStarter.startLocationSettings(this);
                break;
        }
    }

    @Override
    public void clickedOther(int dialog) {
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissDropDownEvent(DismissDropDownEvent event) {
        // Closes the city drop-down and its soft keyboard.
        search.setVisibility(View.GONE);
        search.hideKeyboard();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccessEvent(LoginSuccessEvent event) {
        // A successful login closes the tutorial.
        finish();
    }
}
