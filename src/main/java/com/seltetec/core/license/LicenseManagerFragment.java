/*
 * Keeps the result of a license check both in memory and in the default shared preferences, and
 * runs the check on a background loader when the fragment is created. A subclass overrides
 * invokeLicenseCheck to do the check and report through licenseCheckSuccessful,
 * licenseCheckUnsuccessful or licenseCheckFailed. Preferences are assigned only when the loader
 * runs, so the stored-state getters and storeLicenseState need that to have happened first.
 */
package com.seltetec.core.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

public class LicenseManagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<String>
{	
	/**
	 * Saved by ordinal, so reordering or inserting constants changes how states already in
	 * preferences are read back.
	 */
	public enum LicenseState
	{
		OK, Invalid, Failed, Unkown, ForceCheck
	};
	
	public interface LicenseStateListener
	{
		void onLicenseCheckSuccessful();
		void onLicenseCheckUnsuccessful();
		void onLicenseCheckFailed();
		void onLicenseForceCheck();
	}
	
	private static final String STATE_PREF = "statePref";
	private static final String MESSAGE_PREF = "messagePref";

	private LicenseState licenseState = LicenseState.Unkown;
	private String licenseMessage = "";
	private SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }
	
	public String getLicenseMessage()
	{
		return licenseMessage;
	}
	
	public LicenseState getLicenseState()
	{
		return licenseState;
	}
	
	public LicenseState getStoredLicenseState()
	{
		int state = preferences.getInt(STATE_PREF, -1);
		if (state == -1)
		{
			return LicenseState.Unkown;
		}
		
		// A stored ordinal outside the current enum range throws ArrayIndexOutOfBoundsException.
		return LicenseState.values()[state];
	}
	
	public String getStoredLicenseMessage()
	{
		return preferences.getString(MESSAGE_PREF, "");
	}
	
	public void storeLicenseState(LicenseState state, String message)
	{
		licenseState = state;
		licenseMessage = message;
		
		SharedPreferences.Editor edit = preferences.edit();
		
		edit.putInt(STATE_PREF, licenseState.ordinal());
		edit.putString(MESSAGE_PREF, message);
		// commit writes synchronously and returns only once the values are saved.
		edit.commit();
	}
	
	public void licenseCheckSuccessful(String message)
	{
		storeLicenseState(LicenseState.OK, message);
	}
	
	public void licenseCheckUnsuccessful(String message)
	{
		storeLicenseState(LicenseState.Invalid, message);
	}
	
	/**
	 * A failed check does not overwrite a known outcome: a stored OK, Invalid or ForceCheck is
	 * restored into memory with its stored message, and the passed message is not used. A stored
	 * Failed is saved again with a fixed prompt, and an Unkown or absent state leaves memory
	 * unchanged.
	 */
	public void licenseCheckFailed(String message)
	{
		switch(getStoredLicenseState())
		{
		case OK:
			licenseState = LicenseState.OK;
			licenseMessage = getStoredLicenseMessage();
			break;
		case Invalid:
			licenseState = LicenseState.Invalid;
			licenseMessage = getStoredLicenseMessage();
			break;
		case ForceCheck:
			licenseState = LicenseState.ForceCheck;
			licenseMessage = getStoredLicenseMessage();
			break;
		case Failed:
			storeLicenseState(LicenseState.Failed, "Please go online to verify your license.");
			break;
		default:
			break;
		}
	}
	
	private final class LicenseLoader extends AsyncTaskLoader<String>
	{
		public LicenseLoader(Context context) 
		{
			super(context);
		}

		@Override
		public String loadInBackground() 
		{
			// Assigned here on the loader's worker thread, just before the subclass check runs, so
			// that its callbacks can persist results.
			preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			
			LicenseManagerFragment.this.invokeLicenseCheck(getContext());
			
			return null;
		}
	}
	
	public void invokeLicenseCheck(Context context)
	{
		// override me!
	}
	
	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) 
	{
		Context context = getActivity();
		LicenseLoader loader = new LicenseLoader(context);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) 
	{
	}

	@Override
	public void onLoaderReset(Loader<String> loader) 
	{
	}
}
