/*
 * Settings screen that lets the user pick a start screen and a map type from a two-row list with
 * popup choices, turn analytics on or off, and switch between the production and test API through
 * a hidden radio group. Every choice is written to the private SharedPreferences file opened in
 * onCreate. onCreateView loads the localized row labels, which double as keys for routing popup
 * clicks, and onActivityCreated then attaches the list adapter and the click handler. Choosing a
 * popup entry writes the preference and rebuilds the adapter, so the row descriptions are asked
 * again from the hosting CABCoreMain.
 */
package de.fenvonia.callabikecore.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.GoogleMap;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.constants.IntentKeys;
import de.fenvonia.callabikecore.custom.OnMultipleFastClicksListener;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikecore.ui.LoginActivity;
import de.fenvonia.callabikelib.lib.AppMode;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends CABBaseFragment {

    /**
     * Preference key for the start view; setMapAsStart and setRentAsStart write "-1" or "rent"
     * under it, and readers must match those exact strings.
     */
    private String prefLastView = "lastview";
    /**
     * Preference key for the map type, holding one of the GoogleMap MAP_TYPE_* ints.
     */
    private String prefMapMode = "mapmode";
    CheckedTextView savePasswordCheck;
    private ListView settingListView;
    private CheckBox gaCheckBox;
    private LinearLayout gaSettings;
    /**
     * Maps each row label to a description; getCount returns its size, so the list shows one row
     * per entry here (two), not per entry in settingsList.
     */
    private HashMap<String, String> settingsContent = new HashMap<String, String>();

    /**
     * The first two keys are replaced by resource strings in onCreateView; GA_ENABLED_KEY stays
     * fixed as a preference key.
     */
    private String START_SCREEN_KEY = "Startbildschirm";
    private String MAP_MODUS_KEY = "Kartenmodus";
    private String GA_ENABLED_KEY = "GA_SETTINGS_KEY";
    private TextView versionInfo;
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Must run before onCreateView, because setupTestModeTrigger reads the saved app mode from
        // this object.
        preferences = getContext().getSharedPreferences(getString(R.string.pref_filename), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container,
                false);

        settingListView = (ListView) rootView
                .findViewById(R.id.settings_list_view);
        gaCheckBox = (CheckBox) rootView.findViewById(R.id.ga_enable);
        gaSettings = (LinearLayout) rootView.findViewById(R.id.ga_settings);
        // The labels must differ: if they were equal, popupChoices would always take the
        // start-screen branch, and settingsContent would hold one entry, hiding the map row.
        START_SCREEN_KEY = getResources().getString(
                R.string.settings_start_screen);

        MAP_MODUS_KEY = getResources().getString(R.string.settings_map_modus);

        settingsContent.put(START_SCREEN_KEY,
                "Wählen Sie eine Ansicht aus die beim Start erscheinen soll.");
        settingsContent.put(MAP_MODUS_KEY,
                "Wählen Sie den Kartenmodus der GoogleMap aus.");

        versionInfo = (TextView) rootView.findViewById(R.id.text_version);

        String versionString = getCABApplication().versionInfoString();

        versionInfo.setText(versionString);

        // The host must be an AppCompatActivity or this cast fails.
        final AppCompatActivity main = (AppCompatActivity) getActivity();
        main.getSupportActionBar().setTitle(R.string.title_settings);

        setupTestModeTrigger(rootView, versionString);

        return rootView;
    }

    /**
     * Shows the API selector, marks the current mode and restarts login when the mode changes. The
     * selector stays hidden unless a choice was saved before or the logo listener (built with 10
     * and 500L) fires.
     */
    private void setupTestModeTrigger(View rootView, String versionString) {
        final RadioGroup apiChoices = (RadioGroup) rootView.findViewById(R.id.api_choices);
        View appLogo = rootView.findViewById(R.id.ic_launcher_icon);
        String stringAppMode = preferences.getString("APP_MODE_CHOICE", null);
        // A stored choice means the user switched mode earlier, so the selector stays visible from
        // then on.
        if (stringAppMode != null) {
            apiChoices.setVisibility(View.VISIBLE);
        }
        // The radio buttons are checked before the change listener is attached below, so marking
        // the current mode here does not switch modes or launch LoginActivity.
        if (AppMode.isTestMode()) {
            String fullVersionString = getString(R.string.test_mode, versionString);
            versionInfo.setText(fullVersionString);
            RadioButton button = (RadioButton)rootView.findViewById(R.id.api_test);
            button.setChecked(true);
        } else {
            RadioButton button = (RadioButton)rootView.findViewById(R.id.api_live);
            button.setChecked(true);
        }
        appLogo.setOnClickListener(new OnMultipleFastClicksListener(10, 500L) {
            @Override
            public void onMultipleFastClick() {
                apiChoices.setVisibility(View.VISIBLE);
            }
        });
        apiChoices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any checked id other than api_live counts as test mode.
                if(checkedId == R.id.api_live) {
                    AppMode.setAppMode(AppMode.Mode.PRODUCTION);
                } else {
                    AppMode.setAppMode(AppMode.Mode.TEST);
                }
                // The choice is saved before LoginActivity starts; the boolean extra tells it the
                // start is due to a mode change.
                saveAppModeChoice();
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.putExtra(IntentKeys.LOGIN_CHANGE_APP_MODE.name(), true);
                SettingsFragment.this.startActivity(intent);
            }
        });
    }

    private void saveAppModeChoice() {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as the enum constant name, e.g. "TEST" or "PRODUCTION".
        editor.putString("APP_MODE_CHOICE", AppMode.getAppMode().name());
        editor.apply();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so settingListView and the label keys are already set when
        // setupCallbacks builds the adapter.
        setHasOptionsMenu(true);
        setupFromPrefs();
        setupCallbacks();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is sent on every resume, before the analytics checks below.
        AnalyticsApplication.getCurrent().sendScreen("settings");
        // Without analytics set up, the GA controls are hidden and activity reporting is stopped;
        // otherwise the checkbox mirrors the stored flag.
        if (!this.getCABApplication().isAnalyticsSet()) {
            gaSettings.setVisibility(View.GONE);
            GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        } else {
            gaCheckBox.setChecked(getGaSettings());
        }
        // A user who opted out also has activity reporting stopped on each resume.
        if(!getGaSettings()) {
            GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        }
        // Attached after setChecked above, so restoring the stored state does not save or report
        // again; each resume replaces the previous listener.
        gaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsApplication.getCurrent().setAnalytics(isChecked);
                setGaSettings(isChecked);
                if(isChecked) {
                    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
                }else {
                    GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Marks the map type as changed on every pause, whether or not the user picked a new one;
        // the host must be a CABCoreMain.
        CABCoreMain main = ((CABCoreMain) getActivity());
        main.setMapTypeHasChanged(true);

        super.onPause();
    }

    private void setupFromPrefs() {
        if (savePasswordCheck != null)
            savePasswordCheck.setChecked(getCABApplication().savePassword());
    }

    public void setMapASTerrain() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefMapMode, GoogleMap.MAP_TYPE_TERRAIN);
        editor.apply();
    }

    private boolean getGaSettings() {
        // Defaults to true, so analytics counts as enabled until the user unchecks it.
        return preferences.getBoolean(GA_ENABLED_KEY, true);
    }

    private void setGaSettings(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(GA_ENABLED_KEY, enabled);
        editor.apply();
    }

    private void setMapAsSattelite() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefMapMode, GoogleMap.MAP_TYPE_SATELLITE);
        editor.apply();
    }

    private void setMapAsNormal() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefMapMode, GoogleMap.MAP_TYPE_NORMAL);
        editor.apply();
    }

    private void setMapAsStart() {
        SharedPreferences.Editor editor = preferences.edit();
        // The string "-1" is what the map choice stores; setRentAsStart stores "rent" under the
        // same key.
        editor.putString(prefLastView, "-1");
        editor.apply();
    }

    private void setRentAsStart() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefLastView, "rent");
        editor.apply();
    }

    private void setupCallbacks() {
        settingListView.setAdapter(settingsAdapter());
        settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row order matches settingsAdapter: position 0 is the start screen, and any other
                // position opens the map-mode choices.
                if (position == 0)
                    popupChoices(view, START_SCREEN_KEY);
                else
                    popupChoices(view, MAP_MODUS_KEY);

            }
        });
    }

    private ArrayAdapter settingsAdapter() {
        ArrayList<String> settingsList = new ArrayList<String>();
        settingsList.add(START_SCREEN_KEY);
        settingsList.add(MAP_MODUS_KEY);
        // getView is overridden so each row is built by createSettingsItemView rather than by the
        // default text binding.
        return new ArrayAdapter<String>(getActivity(), R.layout.simple_settings_list_item,
                settingsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createSettingsItemView(convertView, position);
            }

            @Override
            public int getCount() {
                return settingsContent.size();
            }
        };
    }

    /**
     * Builds both choice lists on each call and picks the adapter by comparing key against the
     * labels; a key matching neither leaves the popup without an adapter.
     */
    private void popupChoices(View anchor, final String key) {
        final ListPopupWindow lpw = new ListPopupWindow(getActivity());
        final ArrayList<String> screenDropDown = new ArrayList<String>();
        final ArrayList<String> mapDrowpDown = new ArrayList<String>();
        screenDropDown.add(getResources().getString(
                R.string.settings_start_map));
        screenDropDown.add(getResources().getString(
                R.string.settings_rent_number));
        mapDrowpDown.add("Normal");
        mapDrowpDown.add(getResources()
                .getString(R.string.settings_sattilte_lable));
        mapDrowpDown.add("Terrain");

        if (key.equals(START_SCREEN_KEY)) {
            ArrayAdapter pa = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item,
                    screenDropDown);
            lpw.setAdapter(pa);
        } else if (key.equals(MAP_MODUS_KEY)) {
            ArrayAdapter pa = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, mapDrowpDown);
            lpw.setAdapter(pa);
        }
        lpw.setAnchorView(anchor);
        lpw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        lpw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Drops the popup 3 pixels below the anchor row.
        lpw.setVerticalOffset(3);

        lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions follow the list order above: start screen 0 is map and any other is
                // rent; map mode 0 is normal, 1 is satellite and anything else is terrain.
                if (key.equals(START_SCREEN_KEY)) {
                    if (position == 0) {
                        setMapAsStart();
                        lpw.dismiss();
                    } else {
                        setRentAsStart();
                        lpw.dismiss();
                    }

                    // Setting a fresh adapter redraws the rows, so the description shows the new
                    // choice.
                    settingListView.setAdapter(settingsAdapter());
                } else if (key.equals(MAP_MODUS_KEY)) {
                    if (position == 0) {
                        setMapAsNormal();
                        Log.i("map", "normal set");
                        lpw.dismiss();
                    } else if (position == 1) {
                        setMapAsSattelite();
                        Log.i("map", "sat set");
                        lpw.dismiss();
                    } else {
                        setMapASTerrain();
                        Log.i("map", "terrain set");
                        lpw.dismiss();
                    }

                    settingListView.setAdapter(settingsAdapter());
                }
            }
        });

        lpw.show();
    }

    /**
     * Wrapper to get the CABCoreMain activity.
     */
    private CABCoreMain getCoreMain() {
        return ((CABCoreMain) getActivity());
    }

    /**
     * Reuses convertView when given, otherwise inflates a new row with no parent. The description
     * comes from the host activity rather than from settingsContent.
     */
    private View createSettingsItemView(View convertView, int position) {

        View itemView = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.simple_settings_list_item,
                    null);
        } else {
            itemView = convertView;
        }

        TextView name = (TextView) itemView
                .findViewById(R.id.simple_settings_item_name);
        TextView descr = (TextView) itemView
                .findViewById(R.id.simple_settings_item_descr);

        if (position == 0) {
            name.setText(START_SCREEN_KEY);

            // Row 0 shows the rent label when the host reports rent as the last view, otherwise
            // the map label.
            if (((CABCoreMain) getActivity()).wasRentLastView())
                descr.setText(getResources().getString(
                        R.string.settings_rent_number));
            else
                descr.setText(getResources().getString(
                        R.string.settings_start_map));
        } else if (position == 1) {
            name.setText(MAP_MODUS_KEY);
            // The checks run in order, so if several were true the last match (terrain) wins; if
            // none is true, a recycled row keeps its old description.
            if (getCoreMain().isMapNormal())
                descr.setText("Normal");
            if (getCoreMain().isMapSattelite())
                descr.setText(getResources().getString(
                        R.string.settings_sattilte_lable));
            if (getCoreMain().isMapTerrain())
                descr.setText("Terrain");
        }

        return itemView;

    }
}
