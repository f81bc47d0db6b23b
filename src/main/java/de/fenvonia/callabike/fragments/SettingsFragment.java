/*
 * Builds the settings screen: a two-row list for start screen and map mode, an analytics opt-in
 * checkbox, the app version, an opt-out for the particulate feature, and a hidden switch between
 * live and test API modes. Dependencies are injected in onCreate, and views are built in
 * onCreateView. onActivityCreated then fills the list using keys that onCreateView has already
 * localized. Choosing a row opens a ListPopupWindow, which writes the choice to Settings and
 * rebuilds the adapter so the row text re-reads the stored value. onResume decides each time
 * whether the opt-out section is shown.
 */
package de.fenvonia.callabike.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStores;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.apiclient.lib.AppMode;
import de.fenvonia.callabike.constants.IntentKeys;
import de.fenvonia.callabike.custom.OnMultipleFastClicksListener;
import de.fenvonia.callabike.particulate.ParticulateConstants;
import de.fenvonia.callabike.particulate.ParticulatePreferencesKt;
import de.fenvonia.callabike.store.Settings;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.ui.LoginActivity;
import de.fenvonia.callabike.util.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class SettingsFragment extends CABBaseFragment {

    CheckedTextView savePasswordCheck;
    /**
     * Row label to description text; the adapter's row count is this map's size, two after
     * onCreateView.
     */
    private HashMap<String, String> settingsContent = new HashMap<String, String>();
    /**
     * German defaults; onCreateView replaces both with localized strings before they are used as
     * map keys or row labels.
     */
    private String START_SCREEN_KEY = "Startbildschirm";
    private String MAP_MODUS_KEY = "Kartenmodus";

    private ListView settingListView;

    @Inject
    AnalyticManager analyticManager;
    @Inject
    Settings settings;

    private TextView versionInfo;
    private LinearLayout particulateSettings;
    private TextView optOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which dereferences analyticManager and settings.
        App.getComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        settingListView = view.findViewById(R.id.settings_list_view);

        LinearLayout googleAnalyticsView = view.findViewById(R.id.ga_settings);
        CheckBox gaEnable = view.findViewById(R.id.ga_enable);
        particulateSettings = view.findViewById(R.id.particulate_settings);
        optOut = particulateSettings.findViewById(R.id.particulate_opt_out);

        // When analytics is off the section is hidden and the checkbox keeps its layout default;
        // the listener below is still attached.
        if (analyticManager.isAnalyticEnabled()) {
            gaEnable.setChecked(analyticManager.isUseDataChecked());
        } else {
            googleAnalyticsView.setVisibility(View.GONE);
        }

        gaEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                analyticManager.onUsageDataChange(isChecked);
            }
        });

        // Overwritten before the puts below so that labels, map keys and the comparisons in
        // popupChoices all use the same localized strings.
        START_SCREEN_KEY = getResources().getString(R.string.settings_start_screen);
        MAP_MODUS_KEY = getResources().getString(R.string.settings_map_modus);
        settingsContent.put(START_SCREEN_KEY, "Wählen Sie eine Ansicht aus die beim Start erscheinen soll.");
        settingsContent.put(MAP_MODUS_KEY, "Wählen Sie den Kartenmodus der GoogleMap aus.");

        versionInfo = (TextView) view.findViewById(R.id.text_version);
        String versionText = getCABApplication().versionInfoString();
        versionInfo.setText(versionText);


        // Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast
        // or setTitle throws.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setTitle(R.string.title_settings);

        // Runs after versionInfo has its text, because test mode replaces that text with a
        // version-including message.
        setupTestModeTrigger(view, versionText);

        return view;
    }

    /**
     * Setup a Button secretly (multiple clicks on icon) to enable change between
     * api modes. (live/test)
     */
    private void setupTestModeTrigger(View view, String versionText) {
        final RadioGroup apiChoices = view.findViewById(R.id.api_choices);
        final View trigger = view.findViewById(R.id.ic_launcher_icon);

        // A mode chosen earlier keeps the radio group visible without the tap gesture.
        if (settings.isAppModeChoiceVisible()) {
            apiChoices.setVisibility(View.VISIBLE);
        }

        // The current mode is checked before the change listener is attached, so this initial
        // selection does not restart into login.
        if (AppMode.isTestMode()) {
            String testInfo = getString(R.string.test_mode, versionText);
            versionInfo.setText(testInfo);

            RadioButton test = view.findViewById(R.id.api_test);
            test.setChecked(true);
        } else {
            RadioButton live = view.findViewById(R.id.api_live);
            live.setChecked(true);
        }

        // Reveals the mode choices once OnMultipleFastClicksListener, built with 10 and 500L,
        // reports a run of fast taps on the icon.
        trigger.setOnClickListener(new OnMultipleFastClicksListener(10, 500L) {
            @Override
            public void onMultipleFastClick() {
                apiChoices.setVisibility(View.VISIBLE);
            }
        });

        apiChoices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than api_live selects TEST.
                if (checkedId == R.id.api_live) {
                    AppMode.setAppMode(AppMode.Mode.PRODUCTION);
                } else {
                    AppMode.setAppMode(AppMode.Mode.TEST);
                }

                // Drops the activity's view models so none built against the previous mode
                // survive; the new mode is then persisted and login restarts with a flag marking
                // the mode change.
                ViewModelStores.of(getActivity()).clear();
                settings.saveAppModeChoice(AppMode.getAppMode());

                Intent launchIntent = new Intent(getContext(), LoginActivity.class);
                launchIntent.putExtra(IntentKeys.LOGIN_CHANGE_APP_MODE.name(), true);
                startActivity(launchIntent);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupCallbacks relies on onCreateView having already set settingListView and the
        // localized keys.
        setHasOptionsMenu(true);

        setupFromPrefs();
        setupCallbacks();
    }

    @Override
    public void onResume() {
        super.onResume();

        analyticManager.sendScreen(getActivity(), "settings");
        // Checked on every resume, so an opt-in stored elsewhere shows the section when the user
        // returns.
        setupOptOut();
    }

    @Override
    public void onPause() {
        ((CABCoreMain) getActivity()).setMapTypeHasChanged(true);
        super.onPause();
    }

    /**
     * Load existing preference settings.
     */
    private void setupFromPrefs() {
        // Left untouched when no checkbox is assigned.
        if (savePasswordCheck != null) {
            savePasswordCheck.setChecked(getCABApplication().savePassword());
        }
    }

    private void setupCallbacks() {
        ArrayAdapter<String> settingsAdapter = settingsAdapter();

        // Null only when the fragment has no activity; the list then stays empty.
        if (settingsAdapter == null) {
            return;
        }

        settingListView.setAdapter(settingsAdapter);
        settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row 0 is the start screen; every other position is treated as map mode.
                if (position == 0) {
                    popupChoices(view, START_SCREEN_KEY);
                } else {
                    popupChoices(view, MAP_MODUS_KEY);
                }
            }
        });
    }

    private void setupOptOut() {
        // This local shadows the injected Settings field inside this method and its listeners.
        final SharedPreferences settings = getContext().getSharedPreferences(
                getContext().getString(R.string.pref_filename), Context.MODE_PRIVATE);

        // Shown only when the feature flag resource is true and an opt-in user is stored under the
        // OPT_IN key; otherwise hidden.
        if (getContext().getResources().getBoolean(R.bool.particulate_enabled)
                && ParticulatePreferencesKt.containsUser(settings, ParticulateConstants.getOPT_IN())) {
            optOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFactory.getDialogBuilder(getContext())
                            .setMessage(R.string.particulate_opt_out_confirm_text)
                            .setCancelable(true)
                            .setNegativeButton(R.string.button_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(R.string.button_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // user has opted-out
                                            analyticManager.sendEvent("particulate", "opt-out");

                                            // Removes the stored user and resets both counters to
                                            // "0", so a later containsUser check fails and
                                            // onResume keeps the section hidden.
                                            ParticulatePreferencesKt.removeUser(settings, ParticulateConstants.getOPT_IN());
                                            settings.edit()
                                                    .putString(ParticulateConstants.getLAST_AVAILABLE(), "0")
                                                    .putString(ParticulateConstants.getLAST_SPENT(), "0")
                                                    .apply();

                                            // Detaches the click handler so the hidden view cannot
                                            // open the dialog again.
                                            optOut.setOnClickListener(null);
                                            particulateSettings.setVisibility(View.GONE);
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                }
            });
            particulateSettings.setVisibility(View.VISIBLE);
        } else {
            particulateSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh adapter each call; popupChoices uses this to force rows to re-read the stored
     * choices.
     */
    private ArrayAdapter<String> settingsAdapter() {
        ArrayList<String> mandantList = new ArrayList<>();
        mandantList.add(START_SCREEN_KEY);
        mandantList.add(MAP_MODUS_KEY);

        FragmentActivity activty = getActivity();
        if (activty == null) {
            return null;
        }
        return new ArrayAdapter<String>(activty, R.layout.item_simple_settings_list, mandantList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows ignore the list contents and are drawn from position and the current
                // settings.
                return createSettingsItemView(convertView, position);
            }

            @Override
            public int getCount() {
                // Row count comes from settingsContent, not from mandantList.
                return settingsContent.size();
            }
        };
    }

    /**
     * Show Popups based on the type of preferences.
     */
    private void popupChoices(View anchorView, final String key) {
        // Popup choices by position: start screen 0 map, 1 rent number; map mode 0 Normal, 1
        // satellite, 2 Terrain.
        final View view = anchorView;
        final ListPopupWindow lpw = new ListPopupWindow(anchorView.getContext());
        ArrayList<String> popUplistData = new ArrayList<>();
        ArrayList<String> popUplistData_Map = new ArrayList<>();
        popUplistData.add(view.getContext().getString(R.string.settings_start_map));
        popUplistData.add(view.getContext().getString(R.string.settings_rent_number));
        popUplistData_Map.add("Normal");
        popUplistData_Map.add(view.getContext().getString(R.string.settings_sattilte_lable));
        popUplistData_Map.add("Terrain");

        if (key.equals(START_SCREEN_KEY)) {
            // A key matching neither constant leaves the popup without an adapter.
            lpw.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, popUplistData));
        } else if (key.equals(MAP_MODUS_KEY)) {
            lpw.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, popUplistData_Map));
        }

        lpw.setAnchorView(anchorView);
        lpw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        lpw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        lpw.setVerticalOffset(3);
        lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Created before the choice is saved, but rows read settings only when drawn, so
                // the new value appears.
                ArrayAdapter<String> newAdapter = settingsAdapter();

                if (key.equals(START_SCREEN_KEY)) {

                    if (position == 0) {
                        settings.setMapAsStart();
                        lpw.dismiss();
                    } else {
                        settings.setRentAsStart();
                        lpw.dismiss();
                    }
                    if (newAdapter != null) {
                        settingListView.setAdapter(newAdapter);
                    }
                } else if (key.equals(MAP_MODUS_KEY)) {

                    if (position == 0) {
                        settings.setMapAsNormal();
                        lpw.dismiss();
                    } else if (position == 1) {
                        settings.setMapAsSattelite();
                        lpw.dismiss();
                    } else {
                        settings.setMapASTerrain();
                        lpw.dismiss();
                    }
                    if (newAdapter != null) {
                        settingListView.setAdapter(newAdapter);
                    }
                }
            }
        });
        lpw.show();
    }


    private CABCoreMain getCoreMain() {
        return (de.fenvonia.callabike.ui.CABCoreMain) getActivity();
    }

    private View createSettingsItemView(View convertView, int position) {

        View view = convertView;
        // A recycled row is reused as is; its two TextViews are rewritten below.
        if (view == null) {
            view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_simple_settings_list, null);


        }

        TextView nameTextView = (TextView) view.findViewById(R.id.simple_settings_item_name);
        TextView descrTextView = (TextView) view.findViewById(R.id.simple_settings_item_descr);

        if (position == 0) {
            nameTextView.setText(START_SCREEN_KEY);
            // Shows the rent label when rent was the last view, else the map label.
            if (settings.wasRentLastView()) {
                descrTextView.setText(getResources().getString(R.string.settings_rent_number));
            } else {
                descrTextView.setText(getResources().getString(R.string.settings_start_map));
            }
        } else if (position == 1) {
            nameTextView.setText(MAP_MODUS_KEY);

            // Checks run in order and the last true one wins; if none is true, the description
            // keeps its previous text.
            if (getCoreMain().isMapNormal()) {
                descrTextView.setText("Normal");
            }
            if (getCoreMain().isMapSattelite()) {
                descrTextView.setText(getResources().getString(R.string.settings_sattilte_lable));

            }
            if (getCoreMain().isMapTerrain()) {
                descrTextView.setText("Terrain");
            }

        }
        return view;
    }
}
