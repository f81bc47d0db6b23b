/*
 * Runs the app's main screen: a navigation drawer, a map container that holds the search fragment,
 * and a second container that holds one other screen at a time (rent, bookings, account, damage
 * report, info, settings). Each switch method calls showHideMap to pick which container is
 * visible, then finds or creates its fragment by tag, recording activeFragmentTag and
 * selectedItem; selectedItem is saved and restored with instance state. onCreate builds the layout
 * and drawer, prompts once about location providers, and opens either rent or search based on a
 * stored preference. onResume measures the toolbar, checks Play services and applies any deep-link
 * remote control. Static flags shared by all instances track whether the app went to the
 * background.
 */
package de.fenvonia.callabikecore.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.dialogs.ISimpleDialog;
import de.fenvonia.callabikecore.fragments.CustomerAccountFragment;
import de.fenvonia.callabikecore.fragments.InfoFragment;
import de.fenvonia.callabikecore.fragments.MainSearchFragment;
import de.fenvonia.callabikecore.fragments.ReportDamageFragment;
import de.fenvonia.callabikecore.fragments.SettingsFragment;
import de.fenvonia.callabikecore.fragments.StationBikeRentFragment;
import de.fenvonia.callabikecore.fragments.bookings.BookingsFragment;
import de.fenvonia.callabikecore.remote.RemoteControl;
import de.fenvonia.callabikecore.remote.RemoteController;
import de.fenvonia.callabikecore.remote.RemoteRent;
import de.fenvonia.callabikecore.util.RestoreInstanceStateListener;
import de.fenvonia.callabikecore.util.TimeoutHolder;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.RentLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Dialogs report button presses back through clickedOK and clickedOther with the request code they
 * were opened with, so each code used there must map to exactly one dialog.
 */
public class CABCoreMain extends CABBaseActivity implements ISimpleDialog {
    /**
     * Milliseconds passed to setDuration by both hideToolBar and showToolBar, so both directions
     * animate at the same speed.
     */
    public static final int TOOLBAR_TRANSLATION_DURATION = 220;
    protected static final String ACTIVITY_TAG = CABBaseActivity.class.getName();
    /**
     * Static, so the value is shared across every instance of this activity and survives its
     * recreation; set in applicationDidEnterBackground and cleared in
     * applicationWillEnterForeground.
     */
    public static boolean isAppWentToBg = false;
    /**
     * Mirrors the last focus change seen in onWindowFocusChanged; applicationDidEnterBackground
     * reads it to decide whether a stop means the app left the foreground.
     */
    public static boolean isWindowFocused = false;
    /**
     * Consumed by onWindowFocusChanged, which clears it on the next focus loss.
     */
    public static boolean isBackPressed = false;
    /**
     * Written in onSaveInstanceState; the shown code never reads it back.
     */
    public final String LAST_FRAG_KEY = "LAST_FRAG";
    /**
     * Each tag is the only handle the switch methods use to find an existing fragment, so tags
     * must differ between screens.
     */
    private static final String FRAG_TAG_SEARCH = "search";
    private static final String FRAG_TAG_ACCOUNT = "account";
    private static final String FRAG_TAG_RENT = "rent";
    private static final String FRAG_TAG_CONFIRM = "confirmation";
    public static final String FRAG_TAG_BOOKINGS = "bookings";
    private static final String FRAG_TAG_REPORT = "damage";
    private static final String FRAG_TAG_SETTINGS = "settings";
    private static final String FRAG_TAG_INFO = "information";
    /**
     * Bundle key for selectedItem, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * Request code that clickedOK matches for the logout confirmation; it is distinct from the
     * codes 1, 2 and 55555 handled there.
     */
    private final int LOGOUT_REQUEST = 40000;
    /**
     * Measured in onResume's one-shot layout listener as toolbar height plus action bar elevation;
     * it stays 0 until that first layout after resume, so hideToolBar called earlier moves the
     * toolbar by nothing.
     */
    public int toolbarHeight;
    public RelativeLayout cabRootLayout;
    public Toolbar toolbar;
    /**
     * Snapshot of the location providers taken once in onCreate; it is not refreshed when the user
     * changes settings later.
     */
    public Boolean networkEnabled = false;
    public Boolean gpsEnabled = false;
    protected DrawerLayout drawerLayout;
    protected ListView drawerListView;

    /**
     * The array order defines drawer positions that selectItem and DrawerListAdapter rely on: 0
     * search, 1 rent, 2 bookings, 3 account, 4 damage, 5 divider, 6 info, 7 settings. A subclass
     * override must keep the divider at index 5 and the same length as drawerIconList.
     */
    protected String[] drawerTitleList() {

        return new String[]{
                getString(R.string.action_search),
                getString(R.string.action_rent),
                getString(R.string.action_bookings),
                getString(R.string.action_account),
                getString(R.string.action_damage),
                "divider",
                getString(R.string.action_info),
                getString(R.string.action_settings)
        };
    }

    /**
     * Parallel to drawerTitleList by index; the entry at index 5 is never drawn because getView
     * inflates the divider layout for that position.
     */
    protected Drawable[] drawerIconList() {

        return new Drawable[]{
                getResources().getDrawable(R.drawable.sidebar_icon_map),
                getResources().getDrawable(R.drawable.sidebar_icon_rent),
                getResources().getDrawable(R.drawable.sidebar_icon_bookings),
                getResources().getDrawable(R.drawable.sidebar_icon_account),
                getResources().getDrawable(R.drawable.sidebar_icon_wrench),
                getResources().getDrawable(R.drawable.sidebar_icon_wrench),
                getResources().getDrawable(R.drawable.sidebar_icon_info),
                getResources().getDrawable(R.drawable.sidebar_icon_settings)
        };
    }

    /**
     * Drawer position of the screen currently shown; every switch method sets it, and
     * onRestoreInstanceState feeds it back into selectItem.
     */
    private int selectedItem = 0;
    /**
     * Set to true each time the settings screen opens; switchToSearch consumes it by calling
     * changeMapType on the search fragment and resetting it.
     */
    private boolean mapTypeHasChanged = false;
    private ActionBarDrawerToggle drawerToggle;
    private View container;

    private TextView drawerCustoreView;
    private ImageView drawerImage;
    private View mapContainer;
    private ScrimInsetsFrameLayout drawerMenu;
    /**
     * Preference key read by wasRentLastView; only the stored value "rent" counts.
     */
    private String prefLastView = "lastview";
    /**
     * Preference key holding the string "true" once the location prompt step has run.
     */
    private String prefLocationStamp = "locationstamp";
    /**
     * Tag of the screen in front. It is empty before the first switch, and showHideMap(false) sets
     * it to null briefly before switchToSearch sets it again.
     */
    private String activeFragmentTag = "";
    /**
     * Weak references, so a subscriber is not kept alive by this list; cleared entries are
     * skipped, not removed.
     */
    private List<WeakReference<RestoreInstanceStateListener>> restoreInstanceStateListeners;
    /**
     * Local receiver that switches to bookings; created in createShowBookingsReceiver and
     * unregistered and nulled in onDestroy.
     */
    private BroadcastReceiver bookingsReceiver;

    /**
     * For a search or view action the query is handed to the existing search fragment; if that
     * fragment is not there the query is dropped.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launching intent so onResume, which passes getIntent() to
        // checkAndExtractRemoteControl, sees this new intent's deep link.
        setIntent(intent);
        String action = intent.getAction();
        if (null != action && (action.contentEquals(Intent.ACTION_SEARCH) || action.contentEquals(Intent.ACTION_VIEW))) {
            // handles a click on a search suggestion
            String query = intent.getStringExtra(SearchManager.QUERY);
            MainSearchFragment msf = (MainSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);
            if (null != msf) {
                msf.submitAddressSearch(query);
            }
        }
    }

    /**
     * Only the drawn position moves; the toolbar keeps its layout space, and showToolBar brings it
     * back by animating the translation to 0.
     */
    public void hideToolBar() {
        // we store the toolbar height on resume since it's not set at the first
        // call here so we have our current height.
        toolbar.animate().translationY(-toolbarHeight).setDuration(TOOLBAR_TRANSLATION_DURATION).setInterpolator(new DecelerateInterpolator()).start();

    }

    public void showToolBar() {
        toolbar.animate().translationY(0).setDuration(TOOLBAR_TRANSLATION_DURATION).setInterpolator(new DecelerateInterpolator()).start();

    }
    /**
     * Maps the stored string to a flag: a missing key reads as "-1" and gives false, "false" gives
     * false, "true" gives true, and any other value also falls through to false.
     */
    protected Boolean locationDialogShown() {
        String valueFromPref = settings.getString(prefLocationStamp,"-1");
        Boolean ret = false;
        if ( valueFromPref.equals ("-1") ) {
            ret = false;
        }
        else if ( valueFromPref.equals ("false")) {
            ret = false;
        }
        else if ( valueFromPref.equals("true")) {
            ret = true;
        }
        return ret;
    }

    /**
     * apply writes to disk in the background, but later reads through the same preferences in this
     * process already see "true".
     */
    public void setLocationStampShown() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefLocationStamp,"true");
        editor.apply();
    }


    /**
     * A missing key reads as "-1", so a first launch returns false and opens search.
     */
    public boolean wasRentLastView() {
        String lastView = settings.getString(prefLastView, "-1");
        return lastView.equals("rent");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only a successful check sets the application flag here; a failure leaves the flag as it
        // was until onResume checks again.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            getCABApplication().setPlayServiceOK(true);
        }

        super.onCreate(savedInstanceState);
        // Created here, after super.onCreate, and before any fragment is added by this method.
        restoreInstanceStateListeners = new ArrayList<>();

        setContentView(R.layout.activity_base_cab_main);
        cabRootLayout = (RelativeLayout) findViewById(R.id.cab_main_root);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(true);

        container = findViewById(R.id.container);
        mapContainer = findViewById(R.id.container_map);

        // Must follow setSupportActionBar, since setupDrawer uses getSupportActionBar and the
        // toolbar for the drawer toggle.
        setupDrawer();
        // Only on a fresh start; on recreation onRestoreInstanceState re-selects the saved drawer
        // position instead.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        Intent intent = getIntent();
        String it_action = intent.getAction();
        if (it_action == null) it_action = "no action";
        TraceLog.Log("new intent action", it_action);

        // createShowBookingsReceiver already registers the receiver; unregistering and registering
        // it again below leaves exactly one registration, so each broadcast triggers
        // switchToBookings only once.
        createShowBookingsReceiver();
        if (null != bookingsReceiver) {
            TraceLog.Log("cab", "registered " + getString(R.string.intent_bookings));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bookingsReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(bookingsReceiver, new IntentFilter(getString(R.string.intent_bookings)));
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The prompt step runs once per install: both providers off shows the general location
        // message, only GPS off shows the GPS message, GPS on shows nothing, and the stamp is
        // written in every case.
        if ( ! locationDialogShown() ) {
            if ( ( ! gpsEnabled ) && ( ! networkEnabled ) ) {
                showLocationMsg();
            }
            else if (!gpsEnabled) {
                showGPSLocationMsg();
            }
            setLocationStampShown();
        }

        // Starts MessageActivity on every creation of this activity, after the location prompt
        // step.
        showMessage();

        // Runs after selectItem(0) on a fresh start, so search is set up first and then possibly
        // replaced by the rent screen.
        if ( wasRentLastView() ) {
            openStationBikeToRent(null);
        }
        else {
            switchToSearch();
        }
    }

    /**
     * A null location leaves the rent fragment's current location unchanged, because
     * switchToStationRent only applies a non-null one.
     */
    public void openStationBikeToRent(RentLocation rentLocation) {
        Intent rentIntent = new Intent(this, StationBikeRentActivity.class).putExtra("location", rentLocation);
        switchToStationRent("", rentLocation);
    }

    /**
     * The commission partner is always passed on, and switchToStationRent overwrites the
     * fragment's value with it even when it is null.
     */
    public void openStationBikeToRentWithBikeNr(String bikeNr, TimeoutHolder<String> commissionPartner) {
        Intent rentIntent = new Intent(this, StationBikeRentActivity.class);

        rentIntent.putExtra("bikeNr", bikeNr);
        rentIntent.putExtra("commissionPartner", commissionPartner);
        switchToStationRent(bikeNr, commissionPartner, null);
    }

    public void showMessage() {
        Intent MessageIntent = new Intent(this, MessageActivity.class);
        startActivity(MessageIntent);
    }

    /**
     * Request code 1 opens the system location settings, 2 opens this app's details settings,
     * LOGOUT_REQUEST logs out through the account fragment, returns to search and starts the login
     * screen, and 55555 enables the rent confirmation.
     */
    @Override
    public void clickedOK(int reqCode) {
        if (reqCode == 1) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (reqCode == 2) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (reqCode == LOGOUT_REQUEST) {
            CustomerAccountFragment cf =
                    (CustomerAccountFragment)getSupportFragmentManager().findFragmentByTag(FRAG_TAG_ACCOUNT);
            cf.logoutUser();
            switchToSearch();
            requestUserLogin();

        } else if (1 == reqCode) {
            switchToBookings();
        } else if (reqCode == 55555) {
            enableStationRent();
        }
    }

    /**
     * Does nothing if the rent fragment is not attached under its tag.
     */
    public void enableStationRent() {
        StationBikeRentFragment rentFragment = (StationBikeRentFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RENT);
        if (null != rentFragment) {
            rentFragment.enableConfirm();
        }
    }

    /**
     * Request code 1 is used for the login result; the result is not handled in this class.
     */
    public void requestUserLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * For request code 55555 the other button retries the rent through retryStationRent.
     */
    @Override
    public void clickedOther(int reqCode) {
        if (1 == reqCode) {
        } else if (1 == reqCode) {
            switchToBookings();
        } else if (reqCode == 55555) {
            retryStationRent();
        }
    }

    public void retryStationRent() {
        StationBikeRentFragment rentFragment = (StationBikeRentFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RENT);
        if (null != rentFragment) {
            rentFragment.retryRent();
        }
    }

    /**
     * The intent data takes priority; the "uri" extra is only used when the data is null. With
     * neither, a null uri is passed to the controller.
     */
    protected void checkAndExtractRemoteControl(Intent intent) {
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();
        if (null == uri && null != extras && extras.containsKey("uri")) {
            uri = (Uri) extras.getParcelable("uri");
        }
        String uriStr = null != uri ? uri.toString() : "no new intent uri";
        TraceLog.Log("intent uri", uriStr);
        // a deep link carries its uri in the intent data or in the "uri" extra
        String urlscheme = getApplicationContext().getString(R.string.db_navigator_deeplink_scheme);
        RemoteController.current.checkRemoteControl(uri, urlscheme);
    }

    /**
     * All three arguments must be non-null, since length() is called on each. Empty strings become
     * null both in preferences and in CustomerData. Example: customerNr "", phoneNr "555",
     * password "" stores a null customer number, phone "555" and a null password. The password is
     * written to preferences only when pref_store_password is true (default true), but it is
     * always set in memory.
     */
    protected void updateRemoteLoginData(String customerNr, String phoneNr, String password) {
        SharedPreferences.Editor editor = settings.edit();
        // Returns before anything is committed, so a request with neither identifier leaves both
        // preferences and CustomerData unchanged.
        if (0 == customerNr.length() && 0 == phoneNr.length()) {
            // Es muss mindestens phonenr oder customernumber übergeben sein.
            return;
        }
        if (0 == customerNr.length()) {
            editor.putString(getString(R.string.pref_customer_nr), null);
            CustomerData.getCurrent().setCustomerNumber(null);
        } else {
            editor.putString(getString(R.string.pref_customer_nr), customerNr);
            CustomerData.getCurrent().setCustomerNumber(customerNr);
        }
        if (0 == phoneNr.length()) {
            editor.putString(getString(R.string.pref_phone_nr), null);
            CustomerData.getCurrent().setPhoneNumber(null);
        } else {
            editor.putString(getString(R.string.pref_phone_nr), phoneNr);
            CustomerData.getCurrent().setPhoneNumber(phoneNr);
        }
        boolean bStorePW = settings.getBoolean(getString(R.string.pref_store_password), true);
        if (0 == password.length()) {
            password = null;
        }
        if (bStorePW) {
            editor.putString(getString(R.string.pref_password), password);
        } else {
            editor.putString(getString(R.string.pref_password), null);
        }
        // commit writes synchronously, so the stored values are on disk before CustomerData is
        // updated below.
        editor.commit();
        CustomerData.getCurrent().setPassword(password);
    }

    /**
     * Nulling the field lets a later createShowBookingsReceiver build and register a fresh
     * receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != bookingsReceiver) {
            TraceLog.Log("cab", "unregistered " + getString(R.string.intent_bookings));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bookingsReceiver);
            bookingsReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        applicationDidEnterBackground();
    }

    /**
     * The backgrounded flag is set only when no focus was recorded, but the customer info is saved
     * on every stop.
     */
    public void applicationDidEnterBackground() {

        if (!isWindowFocused) {
            isAppWentToBg = true;
            Log.i(ACTIVITY_TAG, "app is going to background");
        }

        getCABApplication().saveCustomerInfoToFile();
    }

    /**
     * Reads the customer info back only after a stop marked the app as backgrounded, then clears
     * the flag, so one background period leads to one read.
     */
    private void applicationWillEnterForeground() {
        if (isAppWentToBg) {
            isAppWentToBg = false;
            Log.i(ACTIVITY_TAG, "App is in foreground");
            getCABApplication().readCustomerInfoFromFile();
        }
    }

    @Override
    public void onStart() {
        // Runs before super.onStart, so the customer info is reloaded before the base class and
        // fragments start.
        applicationWillEnterForeground();
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When analytics has not been set up and the stored analytics setting is off, analytics is
        // switched off and this activity's start is reported as stopped.
        if (!getCABApplication().isAnalyticsSet() && !getCABApplication().getGaSettings()) {

            AnalyticsApplication.getCurrent().setAnalytics(false);

            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }

        ViewTreeObserver vto = toolbar.getViewTreeObserver();
        // One-shot listener: it removes itself after the first layout, when the toolbar has a real
        // height, and stores it in toolbarHeight.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight() + (int) getSupportActionBar().getElevation();
                toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            getCABApplication().setPlayServiceOK(false);
            try {
                // Sends the Play services resolution intent for the error code; a cancelled intent
                // is ignored.
                PendingIntent errorIntent = GooglePlayServicesUtil.getErrorPendingIntent(resultCode, this, 0);
                errorIntent.send();
            } catch (PendingIntent.CanceledException e) {/* no reaction */}
        }
        getCABApplication().setPlayServiceOK(true);
        Log.i("onResume", "onResume");

        // A bookings request stored on the application is consumed once: after the switch the
        // request is cleared.
        if (getCABApplication().isSwitchToBookings()) {
            switchToBookings();
            getCABApplication().setSwitchToBookings(false);
        }
        // A validated customer is shown by customer number if present, otherwise by phone number;
        // an unvalidated customer clears the drawer label.
        if (CustomerData.getCurrent() != null) {
            if (CustomerData.getCurrent().isValidated()) {
                if (CustomerData.getCurrent().getCustomerNumber() != null) {
                    drawerCustoreView.setText(getResources().getString(R.string.customer_nr_label) + " : " + CustomerData.getCurrent().getCustomerNumber());
                } else if (CustomerData.getCurrent().getPhoneNumber() != null) {
                    drawerCustoreView.setText(getResources().getString(R.string.phone_nr_label) + " : " + CustomerData.getCurrent().getPhoneNumber());
                }
            } else {
                drawerCustoreView.setText("");
            }
        }
        // Set up on every resume, before the current intent is checked for a deep link.
        RemoteController.Init(getCABApplication());
        checkAndExtractRemoteControl(getIntent());

        if (RemoteController.current.remoteControlled()) {
            if (RemoteController.current.hasCredentials()) {
                RemoteControl rc = RemoteController.current.getRemoteControl();
                // Stored credentials from the deep link replace the saved login data through
                // updateRemoteLoginData.
                updateRemoteLoginData(rc.accountNr(), rc.phoneNr(), rc.password());
            }
            Log.i("remote", "remote controlled");

            if (RemoteController.current.remoteControlledRent()) {
                Log.i("Remote", "remote rent");
                // Acts only for a fresh invocation, so a later resume with the same remote state
                // does not start the rent again.
                if (RemoteController.remoteInvocation) {
                    RemoteRent remote = (RemoteRent) RemoteController.current.getRemoteControl();
                    openStationBikeToRentWithBikeNr(remote.getBikeNr(), remote.getCommissionPartner());
                }
            } else if (RemoteController.current.remoteControlledSearch()) {
                MainSearchFragment msf = (MainSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);
                if (null != msf) {
                    if (RemoteController.remoteInvocation) {
                        // The search fragment is told about remote control only for a fresh
                        // invocation; the switch to search below happens in either case.
                        msf.setRemoteControlled(true);
                        msf.remoteControlled();
                    }
                    Log.i("Remote", "set remote");
                }
                switchToSearch();
                Log.i("Remote", "latlng remote");
            }
            // The first resume after an invocation clears the invocation flag; the next resume
            // with remote control still set resets it, so a deep link drives navigation once.
            if (RemoteController.remoteInvocation) {
                RemoteController.remoteInvocation = false;
            } else {
                RemoteController.current.resetRemoteControl();
            }
        }
    }

    /**
     * The base post-setup is skipped entirely when Play services were not reported available.
     */
    @Override
    protected void onPostSetupCreate(Bundle savedInstanceState) {
        if (getCABApplication().isPlayServiceOK()) {
            super.onPostSetupCreate(savedInstanceState);
            Log.i("post", "onPostSetup");
        }
    }

    /**
     * Needs the toolbar and the support action bar set up first.
     */
    protected void setupDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerListView = (ListView) findViewById(R.id.left_drawer);
        drawerMenu = (ScrimInsetsFrameLayout) findViewById(R.id.drawer_menu);

        drawerImage = (ImageView) findViewById(R.id.drawer_image);
        drawerCustoreView = (TextView) findViewById(R.id.drawer_customer_number);
        // Sets only the bare customer number; onResume later replaces it with the labelled
        // customer or phone number.
        if (CustomerData.getCurrent() != null && CustomerData.getCurrent().isValidated()) {
            drawerCustoreView.setText(CustomerData.getCurrent().getCustomerNumber());
        }
        drawerImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // set up the drawer's list view with items and click listener

        final DrawerListAdapter menuListAdapter = new DrawerListAdapter(this);
        drawerListView.setAdapter(menuListAdapter);
        drawerListView.setClickable(true);
        drawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The highlight is updated before navigating, so the row is marked even for
                // positions selectItem does not handle.
                menuListAdapter.setSelectedPos(position);
                selectItem(position);
            }
        });


        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar, // nav drawer image to replace 'Up' caret
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {

            // Re-adds the system bar background flag on Lollipop and later each time the drawer
            // closes.
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);


                supportInvalidateOptionsMenu();
            }
        };

        // Registering the toggle as drawer listener lets it animate the indicator and receive the
        // open and close callbacks above.
        drawerToggle.setDrawerIndicatorEnabled(true);
        // set DrawerToggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

    }

    /**
     * Shows a plain dialog whose OK button only dismisses it.
     */
    private void showNotificationInfo(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("CallaBike");
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }


    /**
     * Position 5, the divider, has no case and is disabled in the adapter. The item is checked and
     * the drawer closed after every call, even from onCreate or state restore when the drawer is
     * already closed.
     */
    private void selectItem(int position) {
        switch (position) {
        case 0:
            switchToSearch();
            break;
        case 1:
            switchToStationRent("", null);
            break;
        case 2:
            switchToBookings();
            break;
        case 3:
            switchToAccount();
            break;
        case 4:
            openDamageReport("");
            break;
        case 6:
            switchToInfo();
            break;
        case 7:
            switchToSettings();
            break;
        }

        // update selected item and title, then close the drawer
        drawerListView.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerMenu);
    }

    /**
     * Every broadcast carries the "BACKPRESS" action, the back-pressed flag and a freshly
     * generated random id, so no two presses send the same id.
     */
    public void sentBroadcastIntentToMainSearch() {
        //Here we call the MainSearchFragment
        final String ACTION_BACK_PRESSED = "ACTION_BACK_PRESSED";
        final String ID = "ID";

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        final Intent intent = new Intent("BACKPRESS");
        intent.putExtra(ACTION_BACK_PRESSED, true);
        final String uuid = UUID.randomUUID().toString();
        intent.putExtra(ID, uuid);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Back on any screen other than search returns to search; on search it is forwarded by
     * broadcast instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (null != activeFragmentTag && !activeFragmentTag.equals(FRAG_TAG_SEARCH)) {
            switchToSearch();
        } else if (activeFragmentTag.equals(FRAG_TAG_SEARCH)) {
            sentBroadcastIntentToMainSearch();
        } else {
            super.onBackPressed();
        }
        if (this instanceof CABBaseActivity) {

        } else {
            isBackPressed = true;
        }
    }

    /**
     * The focus value is stored in the shared static flag. When a back press is flagged, the next
     * focus loss is recorded as still focused and the flag is cleared, so a stop that follows is
     * not treated as going to the background.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        isWindowFocused = hasFocus;
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore, so the drawer indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The keyboard is hidden for every menu item. The drawer toggle handles the home button first,
     * then the bookings fragment, if attached, gets the item; otherwise false is returned without
     * calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        BookingsFragment bookingsFragment = (BookingsFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_BOOKINGS);
        if (null != bookingsFragment && bookingsFragment.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }


    @Override
    protected boolean shouldEnableHomeAsUp() {
        return true;
    }

    /**
     * With true, the search fragment is hidden, the screen container shown and the map container
     * gone. With false, the fragment under activeFragmentTag is removed unless it is search, the
     * tag is nulled, search is shown and the title set. Callers set activeFragmentTag only after
     * this call, so the removal finds the previous screen: leaving bookings removes the "bookings"
     * fragment before the tag becomes "search".
     */
    private void showHideMap(boolean hideMap) {
        final MainSearchFragment searchFragment = (MainSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);

        if (hideMap) {
            if (null != searchFragment) {
                getSupportFragmentManager().beginTransaction().hide(searchFragment).commitAllowingStateLoss();
            }
        } else {
            if (activeFragmentTag != null && activeFragmentTag != FRAG_TAG_SEARCH) {
                Fragment activeFrag = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
                if (null != activeFrag) {
                    getSupportFragmentManager().beginTransaction().remove(activeFrag).commitAllowingStateLoss();
                }
                activeFragmentTag = null;
            }
            if (null != searchFragment) {
                getSupportFragmentManager().beginTransaction().show(searchFragment).commitAllowingStateLoss();
            }

            getSupportActionBar().setTitle(R.string.title_search);
        }

        // The two containers are always toggled opposite to each other, so only one is visible.
        container.setVisibility(hideMap ? View.VISIBLE : View.GONE);
        mapContainer.setVisibility(hideMap ? View.GONE : View.VISIBLE);
    }

    /**
     * An existing search fragment is reused; otherwise a new one is placed in the map container. A
     * pending map type change is applied in either case and then cleared. The drawer highlights
     * row 0, and the "map" screen is sent to analytics.
     */
    public void switchToSearch() {
        selectedItem = 0;
        showHideMap(false);

        activeFragmentTag = FRAG_TAG_SEARCH;
        MainSearchFragment searchFragment = (MainSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);

        if (null != searchFragment) {
            TraceLog.Log("main", "not switching to search, already there");
            Log.i("main", "not switching to search, already there");
            searchFragment.setRemoteControlled(true);
            if (hasMapTypeChanged()) {
                searchFragment.changeMapType();
                setMapTypeHasChanged(false);
            }
        } else {
            TraceLog.Log("main", "setting up search");
            Log.i("main", "setting up search");

            searchFragment = new MainSearchFragment();
            searchFragment.setRemoteControlled(true);
            if (hasMapTypeChanged()) {
                searchFragment.changeMapType();
                setMapTypeHasChanged(false);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.container_map, searchFragment,
                    FRAG_TAG_SEARCH).commitAllowingStateLoss();
        }
        ((DrawerListAdapter) drawerListView.getAdapter()).setSelectedPos(0);
        //google analytics
        final AnalyticsApplication app = AnalyticsApplication.getCurrent();
        final String tagScreen = "map";
        getCABApplication();
        app.sendScreen(tagScreen);
    }

    /**
     * Settings goes into the screen container and is only added when absent.
     */
    protected void switchToSettings() {
        selectedItem = 7;
        showHideMap(true);
        activeFragmentTag = FRAG_TAG_SETTINGS;
        SettingsFragment settFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SETTINGS);
        // Set on every opening of settings whether or not anything changes, so the next
        // switchToSearch always calls changeMapType.
        setMapTypeHasChanged(true);

        if (settFragment == null) {
            TraceLog.Log("frag", "settings fragment not there");
            settFragment = new SettingsFragment();
            TraceLog.Log("frag", "add settings frag");
            getSupportFragmentManager().beginTransaction().replace(R.id.container, settFragment,
                    FRAG_TAG_SETTINGS).commitAllowingStateLoss();
        } else {
            TraceLog.Log("frag", "settings already there");
        }
    }

    /**
     * The account fragment is only added when absent; an existing instance stays as it is.
     */
    protected void switchToAccount() {
        showHideMap(true);
        selectedItem = 3;
        activeFragmentTag = FRAG_TAG_ACCOUNT;
        CustomerAccountFragment cabCoreTabFragment = (CustomerAccountFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_ACCOUNT);

        if (cabCoreTabFragment == null) {
            cabCoreTabFragment = new CustomerAccountFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, cabCoreTabFragment,
                    FRAG_TAG_ACCOUNT).commitAllowingStateLoss();
        }
    }

    /**
     * The info fragment is only added when absent; an existing instance stays as it is.
     */
    protected void switchToInfo() {
        showHideMap(true);
        selectedItem = 6;
        activeFragmentTag = FRAG_TAG_INFO;
        InfoFragment infoFragment = (InfoFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_INFO);

        if (infoFragment == null) {
            infoFragment = new InfoFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, infoFragment,
                    FRAG_TAG_INFO).commitAllowingStateLoss();
        }
    }

    /**
     * Unlike most other screens, bookings is replaced in the container even when the existing
     * fragment is reused.
     */
    public void switchToBookings() {
        selectedItem = 2;
        showHideMap(true);

        activeFragmentTag = FRAG_TAG_BOOKINGS;
        BookingsFragment bookingsFragment = (BookingsFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_BOOKINGS);

        if (null == bookingsFragment) {
            bookingsFragment = new BookingsFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, bookingsFragment, FRAG_TAG_BOOKINGS).commitAllowingStateLoss();
        // Rebuilds the options menu so the bookings fragment can add its items, which
        // onOptionsItemSelected then forwards to it.
        supportInvalidateOptionsMenu();
        ((DrawerListAdapter) drawerListView.getAdapter()).setSelectedPos(2);
    }

    /**
     * Passes a null commission partner, which clears any partner on the rent fragment.
     */
    public void switchToStationRent(String bikeNr, RentLocation rentLocation) {
        switchToStationRent(bikeNr, null, rentLocation);
    }

    /**
     * An empty bike number or a null location keeps the fragment's previous value, while the
     * commission partner is always overwritten. Example: the drawer calls with "" and null, so
     * bike and location stay and the partner becomes null.
     */
    public void switchToStationRent(String bikeNr, TimeoutHolder<String> commissionPartner, RentLocation rentLocation) {
        showHideMap(true);

        selectedItem = 1;
        activeFragmentTag = FRAG_TAG_RENT;
        StationBikeRentFragment rentFragment = (StationBikeRentFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RENT);

        if (null == rentFragment) {
            rentFragment = new StationBikeRentFragment();
        }

        if (!TextUtils.isEmpty(bikeNr)) {
            rentFragment.setBikeRemoteNr(bikeNr);
        }
        if (null != rentLocation) {
            rentFragment.setRentLocation(rentLocation);
        }
        rentFragment.setCommissionPartner(commissionPartner);
        // The rent fragment is replaced even when reused, so the values set above take effect on a
        // fragment that is in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, rentFragment, FRAG_TAG_RENT).commitAllowingStateLoss();
        supportInvalidateOptionsMenu();

        ((DrawerListAdapter) drawerListView.getAdapter()).setSelectedPos(1);
    }

    /**
     * Tolerates a progress dialog that was never created.
     */
    @Override
    public void hideProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void confirmedInfo() {
        // nothing to confirm here
    }

    /**
     * The bike number only reaches a newly created fragment through its arguments; an existing
     * report fragment keeps its earlier arguments. The drawer passes an empty string.
     */
    public void openDamageReport(String bikeNr) {
        showHideMap(true);
        selectedItem = 4;
        activeFragmentTag = FRAG_TAG_REPORT;
        ReportDamageFragment reportFragment = (ReportDamageFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_REPORT);
        if (null != reportFragment) {
            TraceLog.Log("main", "not switching to report, already there");
        } else {
            TraceLog.Log("main", "setting up report");
            reportFragment = new ReportDamageFragment();
            // and the bike number we have
            Bundle args = new Bundle();
            args.putString("de.fenvonia.callabikecore.fragments.ReportDamageFragment.bikeNr", bikeNr);
            reportFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, reportFragment, FRAG_TAG_REPORT).commitAllowingStateLoss();
        }
    }

    // Registers a listener that is notified when instance state is restored
    public void subscribe(RestoreInstanceStateListener reqListener) {
        // Entries are never removed; a listener that was garbage collected is simply skipped on
        // restore.
        restoreInstanceStateListeners.add(new WeakReference<>(reqListener));
    }

    /**
     * Re-runs selectItem for the saved position, so a saved 2 reopens bookings. Then every
     * listener still alive is notified in the order it subscribed.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the previously selected navigation item.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            selectedItem = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM, 0);
            selectItem(selectedItem);
        }
        for (int i = 0; i < restoreInstanceStateListeners.size(); i++) {
            RestoreInstanceStateListener restoreInstanceStateListener = restoreInstanceStateListeners.get(i).get();
            if (restoreInstanceStateListener != null) {
                restoreInstanceStateListener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the active tag and drawer position; only the position is read back in
        // onRestoreInstanceState.
        outState.putString(LAST_FRAG_KEY, activeFragmentTag);
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, selectedItem);
    }

    /**
     * Builds drawer rows from the title and icon arrays fetched once at construction, and
     * highlights the row at selectedPos.
     */
    private class DrawerListAdapter extends BaseAdapter {
        LayoutInflater inflater;

        int selectedPos;
        String[] titles;
        Drawable[] icons;

        public DrawerListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            titles = drawerTitleList();
            icons = drawerIconList();
        }


        /**
         * Invalidating the data set makes the list rebuild every row, so the highlight moves at
         * once.
         */
        public void setSelectedPos(int pos) {
            selectedPos = pos;
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public boolean isEnabled(int position) {
            // the divider is not selectable
            return position != 5;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on each call and convertView is ignored; for position 5 it is
            // replaced by the divider layout.
            View view = inflater.inflate(R.layout.drawer_list_item, parent, false);
            if (position != 5) {
                ((TextView) view.findViewById(R.id.title_view)).setText(titles[position]);
                // The same Drawable object is tinted again each time its row is drawn.
                icons[position].setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.drawer_icon_color), PorterDuff.Mode.SRC_IN); // colorize drawables since transparent png have hardcoded #FFFFFF
                ((ImageView) view.findViewById(R.id.icon_view)).setImageDrawable(icons[position]);
                // Only the row equal to selectedPos gets the indicator color; every other row is
                // set back to transparent, since rows are rebuilt on each invalidation.
                if (position == selectedPos) {
                    view.findViewById(R.id.drawerItemList).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.list_indicator));
                } else {
                    view.findViewById(R.id.drawerItemList).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
                }
            } else {
                view = inflater.inflate(R.layout.drawer_divider, parent, false);
                view.setClickable(false);
            }

            return view;

        }
    }

    /**
     * Creates and registers the receiver only when none exists, so a repeat call while registered
     * changes nothing. Any local broadcast whose action matches the string resource switches to
     * bookings.
     */
    private void createShowBookingsReceiver() {
        if (null == bookingsReceiver) {
            bookingsReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    switchToBookings();
                }
            };
            IntentFilter filter = new IntentFilter(getString(R.string.intent_bookings));
            TraceLog.Log("cab", "registered " + getString(R.string.intent_bookings));
            LocalBroadcastManager.getInstance(this).registerReceiver(bookingsReceiver, filter);
        }
    }

    public void setMapTypeHasChanged(boolean mapTypeHasChanged) {
        this.mapTypeHasChanged = mapTypeHasChanged;
    }

    public boolean hasMapTypeChanged() {
        return mapTypeHasChanged;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }
}
