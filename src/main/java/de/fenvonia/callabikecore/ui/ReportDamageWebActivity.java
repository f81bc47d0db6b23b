/*
 * Hosts the damage-report fragment beneath a toolbar titled with the damage action. It forwards an
 * optional bike number from the launching intent as that fragment's argument.
 */
package de.fenvonia.callabikecore.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.fragments.ReportDamageFragment;

public class ReportDamageWebActivity extends CABBaseActivity {
    /**
     * The fragment tag under which the report fragment is registered, and the extra key callers
     * use to pass the bike number.
     */
    public static final String REPORT_DAMAGE_FRAGMENT_TAG = "de.fenvonia.callabikecore.ui.ReportDamageWebActivity.reportDamage";
    public static final String BIKE_NUMBER_KEY = "de.fenvonia.callabikecore.ui.ReportDamageWebActivity.bikeNr";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_damage_web_activity);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getResources().getString(R.string.action_damage));
        setSupportActionBar(toolbar);

        // create the fragment
        Fragment reportFragment = new ReportDamageFragment();

        // pass parameter along

        Intent extraIntent = getIntent();
        Bundle extras = extraIntent.getExtras();

        if(extras != null){
            if(extras.containsKey(BIKE_NUMBER_KEY)){
                Bundle args = new Bundle();
                // Copies the bike number under the fragment's own argument key. Without that
                // extra, the fragment gets no arguments at all.
                args.putString("de.fenvonia.callabikecore.fragments.ReportDamageFragment.bikeNr", extras.getString(BIKE_NUMBER_KEY));

                reportFragment.setArguments(args);
            }
        }

        // Replaces whatever occupies the placeholder. commitAllowingStateLoss lets the transaction
        // go through even after the activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, reportFragment, REPORT_DAMAGE_FRAGMENT_TAG).commitAllowingStateLoss();

    }
}
