/*
 * Hosts the app's main screen: a map search fragment in one container and one other screen at a
 * time (rent, bookings, account, damage report, particulate, info, settings) in a second
 * container, switching which container is visible. A side drawer is built from three parallel
 * lists of titles, icons and click actions, and its taps run the switchTo methods, which set
 * activeFragmentTag and selectedItem. selectedItem is saved with the instance state and replayed
 * through the drawer on restore. Each resume reads remote-control data from the current intent's
 * URI and may jump to rent, search or bookings. Dialog button callbacks are dispatched by integer
 * tag, and static flags track going to background so customer info is saved on stop and read back
 * on the next start.
 */
package de.fenvonia.callabike.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;
import com.google.android.material.internal.ScrimInsetsFrameLayout;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.CABBaseActivity;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.dialogs.ISimpleDialog;
import de.fenvonia.callabike.fragments.CustomerAccountFragment;
import de.fenvonia.callabike.fragments.InfoFragment;
import de.fenvonia.callabike.fragments.MainSearchFragment;
import de.fenvonia.callabike.fragments.ReportDamageFragment;
import de.fenvonia.callabike.fragments.SettingsFragment;
import de.fenvonia.callabike.fragments.StationBikeRentFragment;
import de.fenvonia.callabike.fragments.bookings.BookingsFragment;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.particulate.ui.ParticulateFragment;
import de.fenvonia.callabike.remote.RemoteControl;
import de.fenvonia.callabike.remote.RemoteController;
import de.fenvonia.callabike.remote.RemoteRent;
import de.fenvonia.callabike.store.Settings;
import de.fenvonia.callabike.tutorial.TutorialActivity;
import de.fenvonia.callabike.util.RestoreInstanceStateListener;
import de.fenvonia.callabike.util.TimeoutHolder;
import de.fenvonia.callabike.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class CABCoreMain extends CABBaseActivity implements ISimpleDialog {
    /**
     * Dialog tag: confirming it logs the user out through the account fragment, returns to the map
     * and opens the login screen.
     */
    public static final int LOGOUT_REQUEST = 40000;
    /**
     * Holds the name of CABBaseActivity, not of this class, and is used as the log tag for the
     * background and foreground messages.
     */
    final protected static String ACTIVITY_TAG = CABBaseActivity.class.getName();
    /**
     * Each FRAG_TAG value is both the fragment manager tag and the value stored in
     * activeFragmentTag while that screen is shown.
     */
    public static final String FRAG_TAG_BOOKINGS = "bookings";
    private static final String FRAG_TAG_REPORT = "damage";
    private static final String FRAG_TAG_CONFIRM = "confirmation";
    private static final String FRAG_TAG_RENT = "rent";
    private static final String FRAG_TAG_INFO = "information";
    private static final String FRAG_TAG_ACCOUNT = "account";
    private static final String FRAG_TAG_PARTICULATE = "particulate";
    private static final String FRAG_TAG_SETTINGS = "settings";
    private static final String FRAG_TAG_SEARCH = "search";
    /**
     * Milliseconds for the toolbar slide animation in hideToolBar and showToolbar.
     */
    public static final int TOOLBAR_TRANSLATION_DURATION = 220;
    /**
     * Dialog tag for a failed rent: OK re-enables the rent fragment's confirm button, the other
     * button retries the rent.
     */
    public static final int ERROR_REQUEST = 55555;

    @Inject
    AnalyticManager analyticManager;
    @Inject
    Settings settings;

    /**
     * Measured once per resume, after layout, as toolbar height plus action bar elevation; until
     * that first layout it is 0, so hideToolBar then moves the toolbar by nothing.
     */
    public int toolbarHeight;

    private ActionBarDrawerToggle drawerToggle;
    protected DrawerLayout drawerLayout;
    protected ListView drawerListView;
    private ScrimInsetsFrameLayout drawerMenu;

    private FrameLayout mapContainer;
    private View container;

    /**
     * Drawer label showing the customer or phone number, filled in setupDrawer and refreshed in
     * onResume.
     */
    private TextView drawerCustoreView;
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    public Toolbar toolbar;
    /**
     * Tag of the screen currently shown; it starts empty, is set by every switch method, and is
     * null for a moment after showHideMap(false) removes a non-search screen, until switchToSearch
     * sets it again.
     */
    private String activeFragmentTag = "";
    /**
     * Static, so it survives across activity instances: set on stop only when the window had no
     * focus, cleared on the next start, which then reloads customer info.
     */
    public static boolean isAppWentToBg = false;

    /**
     * Mirrors the last onWindowFocusChanged value, except when the back-press rule there forces it
     * to true.
     */
    public static boolean isWindowFocused = false;

    public static boolean isBackPressed = false;
    /**
     * Both fields end up false here, because the assignment to networkEnabled is nested in the
     * initializer of gpsEnabled; onCreate then overwrites both from the location providers.
     */
    public Boolean networkEnabled, gpsEnabled = networkEnabled = false;
    /**
     * Drawer position of the current screen; it is written to the saved state and replayed through
     * selectItem on restore.
     */
    private int selectedItem = 0;

    private BroadcastReceiver bookingsReceiver;
    /**
     * Weak references, so subscribing does not keep a listener alive; entries whose listener is
     * gone are skipped during restore.
     */
    private List<WeakReference<RestoreInstanceStateListener>> restoreInstanceStateListeners;
    /**
     * Set when settings are opened; the next switchToSearch applies it once through changeMapType
     * and clears it.
     */
    private boolean mapTypeHasChanged = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills analyticManager and settings, so it must run before the settings checks
        // further down.
        App.getComponent().inject(this);

        restoreInstanceStateListeners = new ArrayList<>();
        setContentView(R.layout.activity_base_cab_main);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(true);
        container = findViewById(R.id.container);
        mapContainer = (FrameLayout) findViewById(R.id.container_map);

        // Without Play Services the map container is padded down by the toolbar height.
        if (!Utils.checkPlayServicesAvailable(this)){
            mapContainer.setPadding(0, Utils.getToolBarHeight(this), 0, 0);
        }

        setupDrawer();

        Intent intent = getIntent();
        String action = intent.getAction();
        TraceLog.Log("new intent action", action == null ? "no action" : action);

        createShowBookingsReceiver();

        // createShowBookingsReceiver has already registered the receiver; unregistering first
        // removes that registration, so after this block it is registered exactly once, for the
        // same action.
        if(bookingsReceiver != null) {
            TraceLog.Log("cab", "registered " + getString(R.string.intent_bookings));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bookingsReceiver);
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(bookingsReceiver, new IntentFilter(getString(R.string.intent_bookings)));
        }

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        // flag for GPS status
        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // flag for network status
        networkEnabled = lm
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Runs only until the dialog stamp is set. With neither provider on, the general location
        // message is shown. With only the network provider on, the GPS message is shown. With GPS
        // on, nothing is shown. The stamp is set in every case.
        if (!settings.locationDialogShown()) {
            if (gpsEnabled || networkEnabled) {
                if (!gpsEnabled)
                    showGPSLocationMsg();
            } else {
                showLocationMsg();
            }
            settings.setLocationStampShown();
        }

        // Starts MessageActivity on every creation of this activity, including recreation.
        showMessage();

        // Only on a fresh start: position 1 opens the rent screen and position 0 the map. After
        // recreation, onRestoreInstanceState reselects the saved position instead.
        if (savedInstanceState == null) {
            if (settings.wasRentLastView()) {
                selectItem(1);
            } else {
                selectItem(0);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the rent screen the rent fragment sees each key event first; if it returns true the
        // event counts as handled and super is skipped. The cast expects a rent fragment to exist
        // whenever the tag says rent.
        if (activeFragmentTag.equals(FRAG_TAG_RENT)){
            boolean ret = ((StationBikeRentFragment)getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RENT)).processKeyEvent(event);
            return ret || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume read remote-control data from this
        // new intent through getIntent.
        setIntent(intent);
        String action = intent.getAction();
        // Search and view intents pass their query to the map fragment; if no map fragment exists,
        // the query is dropped.
        if (action != null &&  (action.contentEquals(Intent.ACTION_SEARCH) || action.contentEquals(Intent.ACTION_VIEW))){
            String query =  intent.getStringExtra(SearchManager.QUERY);
            MainSearchFragment mainSearchFragment = (MainSearchFragment)getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);
            if (mainSearchFragment !=null)
                mainSearchFragment.submitAddressSearch(query);
        }
    }

    /**
     * Slides the toolbar up by its measured height; showToolbar moves it back to 0.
     */
    public void hideToolBar(){
        toolbar.animate()
                .translationY(-toolbarHeight)
                .setDuration(TOOLBAR_TRANSLATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    public void showToolbar(){
        toolbar.animate()
                .translationY(0)
                .setDuration(TOOLBAR_TRANSLATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    @Override
    protected boolean shouldEnableHomeAsUp(){
        // Always requests the home-as-up button, which the drawer toggle below uses as its
        // indicator.
        return true;
    }

    public void showMessage(){
        startActivity(new Intent(this, MessageActivity.class));
    }
    @Override
    protected void confirmedInfo() {

    }

    @Override
    public void clickedOK(int tag) {
        // Each branch returns, so a tag acts at most once. Tags that match no branch do nothing.
        if (ERROR_REQUEST == tag){
            enableStationRent();
            return;
        }
        if (DIALOG_LOCATION_SERVICE == tag) {
            IntentStarter.startLocationSettings(this);
            return;
        }
        if (DIALOG_LOCATION_PERMISSION == tag){
            // Opens the system details page for this app's own package, where location permission
            // can be granted by hand.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
            return;
        }
        if (LOGOUT_REQUEST == tag){
            ((CustomerAccountFragment)getSupportFragmentManager().findFragmentByTag(FRAG_TAG_ACCOUNT)).logoutUser();
            switchToSearch();
            requestUserLogin();
            return;
        }
        if (DIALOG_RENT_INFO == tag) {
            // Confirming the rent info dialog opens the bookings list.
            switchToBookings();
        }
    }
    public void enableStationRent(){
        // Does nothing if no rent fragment is attached.
        StationBikeRentFragment bikeRentFragment = (StationBikeRentFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RENT);
        if (bikeRentFragment!=null)
            bikeRentFragment.enableConfirm();

    }
    public void requestUserLogin(){
        // Starts the login screen with request code 1.
        startActivityForResult(new Intent(this, LoginActivity.class), 1);
    }

    @Override
    public void clickedOther(int tag) {
        // The location-service dialog's other button does nothing, while the rent info dialog
        // opens bookings with either button.
        if (DIALOG_LOCATION_SERVICE == tag) return;

        if (DIALOG_RENT_INFO == tag) {
            switchToBookings();
            return;
        }
        if (ERROR_REQUEST == tag){
            // The error dialog's other button retries the rent.
            retryStationRent();
            return;
        }

    }

    public void retryStationRent(){
        StationBikeRentFragment bikeRentFragment = (StationBikeRentFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RENT);
        if (bikeRentFragment!=null)
            bikeRentFragment.retryRent();
    }
    protected void checkAndExtractRemoteControl(Intent newIntent) {

        Uri uri = newIntent.getData();
        Bundle extras = newIntent.getExtras();
        // Falls back to a Uri stored under the "uri" extra when the intent carries no data. The
        // URI, which may still be null, goes to the remote controller together with the deep-link
        // scheme.
        if (uri == null && extras != null && extras.containsKey("uri")) {
            uri = extras.getParcelable("uri");
        }
        TraceLog.Log("intent uri",
                uri != null ? uri.toString() : "no new intent uri");
        String scheme = getApplicationContext().getString(R.string.db_navigator_deeplink_scheme);

        RemoteController.current.checkRemoteControl(uri, scheme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters and nulls the receiver, so createShowBookingsReceiver would build a new one
        // for a later instance.
        if (bookingsReceiver != null) {
            TraceLog.Log("cab", "unregistered " + getString(R.string.intent_bookings));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bookingsReceiver);
            bookingsReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        applicationDidEnterBackground();
    }

    public void applicationDidEnterBackground() {
        // Customer info is saved on every stop, but background is marked only when the window had
        // lost focus. onWindowFocusChanged keeps isWindowFocused true after a back press, so a
        // stop right after a back press does not mark background.
        if(!isWindowFocused) {
            isAppWentToBg = true;
            Log.i(ACTIVITY_TAG, "app is going to background");
        }
        getCABApplication().saveCustomerInfoToFile();
    }

    private void applicationWillEnterForeground() {
        // Reads customer info back only after a stop that marked background, then clears the flag,
        // so the read happens once per trip to the background.
        if (isAppWentToBg) {
            isAppWentToBg = false;
            Log.i(ACTIVITY_TAG, "App is in foreground");
            getCABApplication().readCustomerInfoFromFile();
        }
    }

    @Override
    public void onStart() {
        // Runs before super.onStart, so customer info is reloaded before the start callbacks of
        // the super class and of attached fragments.
        applicationWillEnterForeground();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers a one-shot layout listener on each resume; it measures the toolbar after
        // layout, when getHeight is valid, and then removes itself.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight() + (int)getSupportActionBar().getElevation();
                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        Log.i("onResume","onResume");
        // A one-time request kept on the application object: it is acted on and cleared here.
        if (getCABApplication().isSwitchToBookings()) {
            switchToBookings();
            getCABApplication().setSwitchToBookings(false);
        }
        // For a validated customer the label reads "label : number", using the customer number or,
        // if that is null, the phone number. If both are null the old text stays. An unvalidated
        // customer clears the label, and a null customer leaves it unchanged.
        if (CustomerData.getCurrent() != null) {
            if (CustomerData.getCurrent().isValidated()) {
                if (CustomerData.getCurrent().getCustomerNumber()!=null) {
                    drawerCustoreView.setText(getResources().getString(R.string.customer_nr_label) +  " : " + CustomerData.getCurrent().getCustomerNumber());
                } else {
                    if (CustomerData.getCurrent().getPhoneNumber()!=null) {
                        drawerCustoreView.setText(getResources().getString(R.string.phone_nr_label) +  " : " + CustomerData.getCurrent().getPhoneNumber());
                    }
                }
            }
            else{
                drawerCustoreView.setText("");
            }
        }
            // Runs on every resume, so a remote-control URI in the current intent is checked again
            // each time the activity comes back.
            RemoteController.Init(getCABApplication());
            checkAndExtractRemoteControl(getIntent());
            if (RemoteController.current.remoteControlled()) {
                if (RemoteController.current.hasCredentials()) {
                    RemoteControl rc = RemoteController.current.getRemoteControl();
                    // Remote credentials are written to settings before any screen switch below.
                    settings.updateRemoteLoginData(rc.accountNr(), rc.phoneNr(), rc.password());
                }
                Log.i("remote", "remote controlled");
                if (RemoteController.current.remoteControlledRent()) {
                    Log.i("Remote", "remote rent");
                    // Rent and bookings switches happen only while remoteInvocation is set. Search
                    // always switches to the map but marks the fragment as remote-controlled only
                    // on an invocation.
                    if (RemoteController.remoteInvocation) {
                        RemoteRent remoteControl = (RemoteRent) RemoteController.current
                                .getRemoteControl();
                        // The cast expects a rent-type remote control whenever
                        // remoteControlledRent is true.
                        switchToStationRent(remoteControl.getBikeNr(),remoteControl.getCommissionPartner());
                    }
                } else if (RemoteController.current.remoteControlledSearch()) {
                    MainSearchFragment msf = (MainSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);
                    if (msf != null) {
                        if (RemoteController.remoteInvocation) {
                            msf.setRemoteControlled(true);
                            msf.remoteControlled();
                        }
                        Log.i("Remote", "set remote");
                    }
                    switchToSearch();
                    Log.i("Remote", "latlng remote");
                } else if (RemoteController.current.remoteControlledRentings()) {
                    if (RemoteController.remoteInvocation) {
                        switchToBookings();
                    }
                }
                // Trace: the first resume after an invocation navigates and clears the flag. A
                // later resume with the same remote state but the flag false resets the remote
                // control, so the jump is not repeated.
                if (RemoteController.remoteInvocation) {
                    RemoteController.remoteInvocation = false;
                } else {
                    RemoteController.current.resetRemoteControl();
                }
            }
    }

    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,Gravity.START);
        drawerListView = (ListView) findViewById(R.id.left_drawer);
        drawerMenu = (ScrimInsetsFrameLayout) findViewById(R.id.drawer_menu);
        ImageView drawerImage = (ImageView) findViewById(R.id.drawer_image);
        drawerCustoreView = (TextView) findViewById(R.id.drawer_customer_number);
        // Shows the bare number at first; onResume replaces it with the labelled form.
        if (CustomerData.getCurrent()!=null && CustomerData.getCurrent().isValidated() ) {
            drawerCustoreView.setText(CustomerData.getCurrent().getCustomerNumber());
        }
        drawerImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // Set the adapter for the list view
        final DrawerListAdapter menuListAdapter = new DrawerListAdapter(this);
        drawerListView.setAdapter(menuListAdapter);
        drawerListView.setClickable(true);
        // Set the list's click listener
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position,long id) {
                // Marks the row before selectItem runs the row's action, checks the row and closes
                // the drawer.
                menuListAdapter.setSelectedPos(position);
                selectItem(position);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Opening the drawer hides the soft keyboard, and closing it sets the system-bar drawing
        // flag again on API 21 and later; both rebuild the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Hide soft keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                supportInvalidateOptionsMenu();
            }
        };
        // Drawer listener and indicator are wired here; onPostCreate syncs the toggle icon
        // afterwards.
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
    }
    protected ArrayList<String> drawerTitleList(){
        // The three drawer lists are parallel, and index 5 is always the divider placeholder the
        // adapter checks for. The optional items shift the later ones: with both flags on there
        // are 10 entries, with info at 8 and settings at 9; with both off there are 8, with info
        // at 6 and settings at 7.
        ArrayList<String> m = new ArrayList<String>(9);
        m.add(getString(R.string.action_search));
        m.add(getString(R.string.action_rent));
        m.add(getString(R.string.action_bookings));
        m.add(getString(R.string.action_account));
        m.add(getString(R.string.action_damage));
        m.add("divider");
        if (getResources().getBoolean(R.bool.particulate_enabled))
            m.add(getString(R.string.action_particulate));
        if (getResources().getBoolean(R.bool.tutorial_enabled))
            m.add(getString(R.string.action_tutorial));
        m.add(getString(R.string.action_info));
        m.add(getString(R.string.action_settings));
        return m;
    }
    protected ArrayList<Integer> drawerIconList() {
        // Icon 0 at index 5 matches the divider; getView never loads an icon for that row.
        ArrayList<Integer> m = new ArrayList<Integer>(9);
        m.add(Integer.valueOf(R.drawable.sidebar_icon_map));
        m.add(Integer.valueOf(R.drawable.sidebar_icon_rent));
        m.add(Integer.valueOf(R.drawable.sidebar_icon_bookings));
        m.add(Integer.valueOf(R.drawable.sidebar_icon_account));
        m.add(Integer.valueOf(R.drawable.sidebar_icon_wrench));
        m.add(Integer.valueOf(0));
        if (getResources().getBoolean(R.bool.particulate_enabled))
            m.add(Integer.valueOf(R.drawable.image_particulate));
        if (getResources().getBoolean(R.bool.tutorial_enabled))
            m.add(Integer.valueOf(R.drawable.sidebar_icon_tutorial));
        m.add(Integer.valueOf(R.drawable.sidebar_icon_info));
        m.add(Integer.valueOf(R.drawable.sidebar_icon_settings));
        return m;
    }
    protected ArrayList<Runnable> drawerClickList(){
        // null at index 5 makes clickPos ignore the divider. Each other runnable calls the switch
        // method for the title at the same index.
        ArrayList<Runnable> m = new ArrayList<Runnable>(9);
        m.add(new  Runnable(){
            @Override
            public void run() {
                switchToSearch();
            }
            });
        m.add(new  Runnable(){
            @Override
            public void run() {
                // The drawer opens the rent screen with an empty bike number and no commission
                // partner.
                switchToStationRent("",null);
            }
            });
        m.add(new  Runnable(){
            @Override
            public void run() {
                switchToBookings();
            }
           });
        m.add(new  Runnable(){
            @Override
            public void run() {
                switchToAccount();
            }
            });
        m.add(new  Runnable(){
            @Override
            public void run() {
                // The drawer opens a damage report with an empty bike number.
                openDamageReport("");
            }
            });
        m.add(null);
        if (getResources().getBoolean(R.bool.particulate_enabled))
            m.add(new  Runnable(){
                @Override
                public void run() {
                    switchToParticulate();
                }
            });
        if (getResources().getBoolean(R.bool.tutorial_enabled))
            m.add(new  Runnable(){
                @Override
                public void run() {
                    openTutorial();
                }
            });
        m.add(new  Runnable(){
            @Override
            public void run() {
                switchToInfo();
            }
            });


        m.add(new  Runnable(){
            @Override
            public void run() {
                switchToSettings();
            }
        });



        return m;
    }

    /**
     * Runs the row's action through the adapter, then checks the row and closes the drawer even
     * when the action did nothing, as for the divider.
     */
    private void selectItem(int position) {
        ((DrawerListAdapter)drawerListView.getAdapter()).clickPos(position);
        drawerListView.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerMenu);
    };
    public void sentBroadcastIntentToMainSearch() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Local broadcast that the map screen handles for back; each press carries a new random
        // ID.
        Intent intent = new Intent("BACKPRESS");
        intent.putExtra("ACTION_BACK_PRESSED", true);
        intent.putExtra("ID", UUID.randomUUID().toString());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Back from any non-search screen returns to the map. On the map, back is sent as a
        // broadcast instead of leaving the activity.
        if (activeFragmentTag != null && !activeFragmentTag.equals(FRAG_TAG_SEARCH)){
            switchToSearch();
        }else if(activeFragmentTag.equals(FRAG_TAG_SEARCH)){
            sentBroadcastIntentToMainSearch();
        } else{
            super.onBackPressed();
        }

        if (!(this instanceof CABBaseActivity))
        {
            isBackPressed = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // After a back press, the first focus loss is treated as still focused and the flag is
        // cleared, so the following stop is not counted as going to background.
        isWindowFocused=hasFocus;
        if (isBackPressed){
            if (!hasFocus) {
                isBackPressed = false;
                isWindowFocused = true;
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes the new configuration on to the drawer toggle.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for any menu item, including the drawer toggle.
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView ().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);

        // The toggle consumes the home button; other items go to the bookings fragment if one is
        // attached, even when bookings is not the screen shown.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        BookingsFragment f = (BookingsFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_BOOKINGS);
        if( f != null ) {
            return f.onOptionsItemSelected(item);
        }

        return false;
    }

    /**
     * true shows the screen container over a hidden map fragment. false removes the current
     * non-search fragment, clears its tag and shows the map again. The != check compares
     * references, which works because the tag is only ever assigned these constants, the initial
     * empty string or null.
     */
    private void showHideMap(boolean rent){
        MainSearchFragment main = (MainSearchFragment)getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);
        if (rent){
            if (main!=null) getSupportFragmentManager().beginTransaction().hide(main).commitAllowingStateLoss();

        }else{
            if (activeFragmentTag!=null && activeFragmentTag != FRAG_TAG_SEARCH) {
                Fragment prevfragment = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
                if (prevfragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(prevfragment).commitAllowingStateLoss();
                }
                activeFragmentTag = null;
            }

            if (main!=null) getSupportFragmentManager().beginTransaction().show(main).commitAllowingStateLoss();
            getSupportActionBar().setTitle(R.string.title_search);
        }
        // The two containers are always switched in opposite directions, so exactly one of them is
        // visible.
        container.setVisibility(rent?View.VISIBLE:View.GONE);
        mapContainer.setVisibility(rent?View.GONE:View.VISIBLE);

    }
    public void switchToSearch() {
        selectedItem = 0;
        // Must run before the tag is set: showHideMap uses the previous activeFragmentTag to find
        // and remove the old screen.
        showHideMap(false);
        activeFragmentTag = FRAG_TAG_SEARCH;
        MainSearchFragment f = (MainSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);
        if (f != null) {
            Log.i("main", "not switching to search, already there");
            f.setRemoteControlled(true);
            // A map type change flagged by the settings screen is applied once, to the existing or
            // new map fragment, and then cleared.
            if (hasMapTypeChanged())
            {
                f.changeMapType();
                setMapTypeHasChanged(false);
            }
        } else {
            Log.i("main", "setting up search");
            f = new MainSearchFragment();
            f.setRemoteControlled(true);
            if (hasMapTypeChanged())
            {
                f.changeMapType();
                setMapTypeHasChanged(false);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container_map, f, FRAG_TAG_SEARCH).commitAllowingStateLoss();
        }
        ((DrawerListAdapter)drawerListView.getAdapter()).setSelectedPos(0);
        analyticManager.sendScreen(this, "map");

    }
    protected void switchToSettings() {
        // Settings is the last drawer row, e.g. position 9 when there are 10 rows.
        selectedItem = drawerListView.getAdapter().getCount() - 1;
        showHideMap(true);
        activeFragmentTag = FRAG_TAG_SETTINGS;
        SettingsFragment f = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SETTINGS);
        // Opening settings always flags a map type change, so the next return to the map reapplies
        // the map type.
        setMapTypeHasChanged(true);
        if (f == null) {
            TraceLog.Log("frag", "settings fragment not there");
            f = new SettingsFragment();
            TraceLog.Log("frag", "add settings frag");
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f, FRAG_TAG_SETTINGS).commitAllowingStateLoss();
        } else {
            TraceLog.Log("frag", "settings already there");
        }
    }
    protected void openTutorial() {
        // The map is restored behind the tutorial, so returning from it lands on the map.
        startActivity(new Intent(this, TutorialActivity.class));
        switchToSearch();
    }

    protected void switchToParticulate() {
        showHideMap(true);
        // 6 is the particulate row's position, which exists only when that feature is enabled.
        selectedItem = 6;
        activeFragmentTag = FRAG_TAG_PARTICULATE;
        ParticulateFragment f = (ParticulateFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_PARTICULATE);
        if (f == null) {
            f = new ParticulateFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f,FRAG_TAG_PARTICULATE).commitAllowingStateLoss();
        }
    }
    protected void switchToAccount() {
        showHideMap(true);
        selectedItem = 3;
        activeFragmentTag = FRAG_TAG_ACCOUNT;
        CustomerAccountFragment f = (CustomerAccountFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_ACCOUNT);
        if (f == null) {
            f = new CustomerAccountFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f,FRAG_TAG_ACCOUNT).commitAllowingStateLoss();
        }
    }
    protected void switchToInfo() {
        showHideMap(true);
        // Info is the second-to-last row, e.g. 8 of 10 or 6 of 8.
        selectedItem = drawerListView.getAdapter().getCount() - 2;
        activeFragmentTag = FRAG_TAG_INFO;
        InfoFragment f = (InfoFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_INFO);
        if (f == null) {
            f = new InfoFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f,FRAG_TAG_INFO).commitAllowingStateLoss();
        }
    }
    public void switchToBookings(){

        selectedItem = 2;

        showHideMap(true);

        activeFragmentTag = FRAG_TAG_BOOKINGS;

        // The toolbar is moved back into view, since the map may have slid it away with
        // hideToolBar.
        showToolbar();


        BookingsFragment f = (BookingsFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_BOOKINGS);
        // Unlike the other screens, bookings is replaced even when it already exists; an existing
        // fragment is first asked to refresh.
        if (f == null) {
            f = new BookingsFragment();
        } else {
            f.refreshIfAllowed();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f, FRAG_TAG_BOOKINGS).commitAllowingStateLoss();
        supportInvalidateOptionsMenu();
        ((DrawerListAdapter)drawerListView.getAdapter()).setSelectedPos(2);
    }
    public void switchToStationRent(String bikeNr, TimeoutHolder<String> cp) {
        showHideMap(true);
        selectedItem = 1;
        activeFragmentTag = FRAG_TAG_RENT;
        StationBikeRentFragment f = (StationBikeRentFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RENT);
        if (f == null) {
            f = new StationBikeRentFragment();
        }
        // The bike number and commission partner are given to the fragment on every switch, new or
        // reused, before the replace.
        f.setRentDetails(bikeNr, cp);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f, FRAG_TAG_RENT).commitAllowingStateLoss();
        supportInvalidateOptionsMenu();
        ((DrawerListAdapter)drawerListView.getAdapter()).setSelectedPos(1);
    }

    @Override
    public void hideProgressDialog() {
        // Dismisses the dialog only if one exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void openDamageReport(String bikeNr) {
        showHideMap(true);
        selectedItem = 4;
        activeFragmentTag = FRAG_TAG_REPORT;
        ReportDamageFragment f =  (ReportDamageFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_REPORT);
        // An existing report fragment keeps its old arguments, so the bikeNr passed now is used
        // only when a new fragment is created.
        if (f != null) {
            TraceLog.Log("main", "not switching to report, already there");

        } else {
            TraceLog.Log("main", "setting up report");
            f = new ReportDamageFragment();
            Bundle args = new Bundle();
            // The bike number travels as a fragment argument under this fully qualified key.
            args.putString("de.fenvonia.callabike.fragments.ReportDamageFragment.bikeNr", bikeNr);
            f.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f, FRAG_TAG_REPORT).commitAllowingStateLoss();
        }
    }
    private class DrawerListAdapter extends BaseAdapter {

        /**
         * Position of the highlighted row; getView compares each row against it.
         */
        int selectedPos;
        LayoutInflater inflater;
        ArrayList<String> titles;
        ArrayList<Integer> icons;
        ArrayList<Runnable> clicks;

        public DrawerListAdapter(Context ctx) {

            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            titles = drawerTitleList();
            icons = drawerIconList();
            clicks = drawerClickList();

        }

        public void clickPos(int position) {
            // The position must be within the list. An action runs only for enabled rows with a
            // non-null runnable.
            Runnable click = clicks.get(position);
            if (isEnabled(position) && click != null) {
                
                setSelectedPos(position);

                clicks.get(position).run();
            }
        }

        public void setSelectedPos(int position) {

            selectedPos = position;
            // Invalidating the data set makes the list rebuild every row, which moves the
            // highlight.
            notifyDataSetInvalidated();
        }

        @Override
        public boolean isEnabled(int position) {

            // Position 5 is the divider row and never takes clicks.
            return position != 5;
        }

        @Override
        public int getCount() {

            return titles.size();
        }

        @Override
        public Object getItem(int position) {

            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Rows are inflated fresh on each call, without reusing convertView; position 5 gets
            // the divider layout.
            if (position != 5) {

                view = inflater.inflate(R.layout.drawer_list_item, parent, false);
                TextView title = (TextView) view.findViewById(R.id.title_view);
                title.setText(titles.get(position));
                AppCompatImageView icon = (AppCompatImageView) view.findViewById(R.id.icon_view);
                icon.setImageResource(icons.get(position));
                int colorIcon = ContextCompat.getColor(getApplicationContext(), R.color.drawer_icon_color);
                // SRC_IN tints the icon shape with the drawer icon color.
                icon.setColorFilter(colorIcon, PorterDuff.Mode.SRC_IN);
                // Only the selected row gets the indicator color; all others are reset to
                // transparent, since the background would otherwise carry over.
                if (position == selectedPos) {
                    view.findViewById(R.id.drawerItemList).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.list_indicator)
               );
                }
                else{
                    int colorTransparent = ContextCompat.getColor(getApplicationContext(), android.R.color.transparent);
                    view.findViewById(R.id.drawerItemList).setBackgroundColor(colorTransparent);
                }
            } else { // divider

                view = inflater.inflate(R.layout.drawer_divider, parent, false);
                view.setClickable(false);

            }
            return view;
        }

    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Restore the previously serialized navigation position.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
             // Replaying the saved position through selectItem runs that row's action, which
             // rebuilds the screen it opens.
             selectedItem = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM, 0);
            selectItem(selectedItem);
        }
        // cycle through restore state listeners
        for (int i = 0; i < restoreInstanceStateListeners.size(); ++i) {
            WeakReference<RestoreInstanceStateListener> ref = restoreInstanceStateListeners.get(i);
            RestoreInstanceStateListener listener = ref.get();
            if (listener != null) {
                listener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    public void subscribe(RestoreInstanceStateListener ril) {
        // Stores only a weak reference, so the caller must keep its own listener alive.
        restoreInstanceStateListeners.add(new WeakReference<>(ril));
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Serialize the current navigation position.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, selectedItem);

    }

    private void createShowBookingsReceiver() {
        // Builds and registers the receiver only once per activity instance.
        if (bookingsReceiver != null) {
            return;
        }
        bookingsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Any local broadcast with the bookings action switches this activity to the
                // bookings screen.
                switchToBookings();
            }
        };

        String intentName = getString(R.string.intent_bookings);
        final IntentFilter filter = new IntentFilter(intentName);
        TraceLog.Log("cab", "registered " + getString(R.string.intent_bookings));
        LocalBroadcastManager.getInstance(this).registerReceiver(bookingsReceiver, filter);
    }

    /**
     * Set true by switchToSettings and cleared by switchToSearch after the map type is applied.
     */
    public void setMapTypeHasChanged(boolean mapTypeHasChanged) {
        this.mapTypeHasChanged = mapTypeHasChanged;
    }

    public boolean hasMapTypeChanged() {
        return mapTypeHasChanged;
    }
}
