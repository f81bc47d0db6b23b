/*
 * Hosts ReturnSearchFragment to search for a place to return a bike, handing it the bike number
 * and version taken from the launching intent. The fragment is looked up by the tag "return" and
 * created only when it is absent, so after recreation the restored fragment is reused. A fresh
 * start triggers the fragment's search once in onResume, and later search or view intents are
 * forwarded to it as address queries. The activity also serves as the dialog callback that opens
 * location or app-details settings.
 */
package de.fenvonia.callabikecore.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.dialogs.ISimpleDialog;
import de.fenvonia.callabikecore.fragments.ReturnSearchFragment;

// Hosts the search for a place to return a bike
public class MapReturnActivity extends CABBaseActivity implements ISimpleDialog {
    public static final String FRAG_TAG_RETURN = "return";
    private static final String FRAG_TAG_MAP = "map";
    private boolean shouldStartSearch;
    private String bikeNr;
    private int bikeVersion;
    private Toolbar toolbar;

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        TraceLog.Log("new intent action", action == null ? "no action" : action);
        if (action != null && (action.contentEquals(Intent.ACTION_SEARCH) ||
                action.contentEquals(Intent.ACTION_VIEW))) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            ReturnSearchFragment searchFragment = (ReturnSearchFragment)
                    getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RETURN);
            if (searchFragment != null) {
                searchFragment.submitAddressSearch(query);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_search);
        Bundle bundle = getIntent().getExtras();
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        if (bundle != null) {
            bikeNr = bundle.getString("bikeNr");
            bikeVersion = bundle.getInt("bikeVersion");
        }

        getCABApplication().setSwitchToBookings(false);
        ReturnSearchFragment searchFragment = (ReturnSearchFragment)
                getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RETURN);

        if (searchFragment != null) {
            TraceLog.Log("main", "not switching to search, already there");
        } else {
            TraceLog.Log("main", "setting up search");
            searchFragment = new ReturnSearchFragment();
            searchFragment.setBikeNrVersion(bikeNr, bikeVersion);

            getSupportFragmentManager().beginTransaction().
                    replace(R.id.container, searchFragment, FRAG_TAG_RETURN).
                    commitAllowingStateLoss();
        }
        // True only on a fresh start, so the search is not restarted after recreation with saved
        // state.
        shouldStartSearch = savedInstanceState == null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Depends on onCreate having added the fragment under FRAG_TAG_RETURN; the flag is cleared
        // so later resumes do not start the search again.
        if (shouldStartSearch) {
            ReturnSearchFragment retsearchFragment = (ReturnSearchFragment)
                    getSupportFragmentManager().findFragmentByTag(FRAG_TAG_RETURN);
            retsearchFragment.startSearch(null);
            shouldStartSearch = false;
        }
    }

    @Override
    public void clickedOK(int requestId) {
        if (requestId == 1) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        } else if (requestId == 2) {
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            settingsIntent.setData(uri);
            startActivity(settingsIntent);
        }
    }

    @Override
    public void clickedOther(int requestId) {
    }


    @Override
    protected boolean shouldEnableHomeAsUp() {
        return true;
    }
}
