/*
 * Hosts a ReportDamageFragment under a fixed tag, titling the toolbar with the damage action. An
 * optional bike number from the launching intent is passed on under the fragment's own argument
 * key.
 */
package de.fenvonia.callabike.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import de.fenvonia.callabike.CABBaseActivity;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.fragments.ReportDamageFragment;

/**
 * Activity for report damage dialog, which hosts ReportDamageFragment
 */
public class ReportDamageWebActivity extends CABBaseActivity {

	public final static String REPORT_DAMAGE_FRAGMENT_TAG = "de.fenvonia.callabike.ui.ReportDamageWebActivity.reportDamage";

	public final static String BIKE_NUMBER_KEY = "de.fenvonia.callabike.ui.ReportDamageWebActivity.bikeNr";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_damage_web_activity);
		
		toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle(getResources().getString(R.string.action_damage));
		setSupportActionBar(toolbar);

		ReportDamageFragment reportDamage = new ReportDamageFragment();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without this extra the fragment receives no arguments at all.
			if (extras.containsKey(BIKE_NUMBER_KEY)) {
				Bundle bikeNr = new Bundle();
				bikeNr.putString("de.fenvonia.callabike.fragments.ReportDamageFragment.bikeNr",
						extras.getString(BIKE_NUMBER_KEY));
				reportDamage.setArguments(bikeNr);
			}
		}

		// replace swaps out any fragment already in the placeholder. commitAllowingStateLoss lets
		// the commit go through even after state has been saved.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_placeholder, reportDamage,
						REPORT_DAMAGE_FRAGMENT_TAG).commitAllowingStateLoss();


	}


}
