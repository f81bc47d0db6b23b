/*
 * Reads and writes app preferences through an injected KeyValueStore: the last start view, whether
 * the location dialog was shown, the last map refresh stamp, login data, the app mode choice and
 * the map type. The constructor injects the store and a Context before any method can run. Keys
 * come from three sources: string constants here, string resources resolved through the Context,
 * and PrefKeys. Login updates are written both to the store and to CustomerData.getCurrent(), so
 * the running session and the saved data stay in step.
 */
package de.fenvonia.callabike.store;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.AppMode;
import de.fenvonia.callabike.constants.PrefKeys;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

public class Settings {

    private static final String RENT_VIEW = "rent";

    private static final String PREF_TIME_STAMP = "maptimestamp";
    private static final String PREF_LAST_VIEW = "lastview";
    private static final String PRE_LOCATION_STAMP = "locationstamp";

    /**
     * Holds the same key as PREF_LAST_VIEW, so setMapAsStart and setRentAsStart write the value
     * that wasRentLastView reads.
     */
    private String prefLastView = "lastview";

    @Inject
    KeyValueStore keyValueStore;

    @Inject
    Context context;

    public Settings() {
        // Both injected fields stay null until this call, so App.getComponent() must be ready
        // whenever a Settings is built.
        App.getComponent().inject(this);
    }

    public boolean wasRentLastView() {
        // A missing key yields "-1", the same value setMapAsStart writes, so "never set" and "map
        // as start" both give false.
        return keyValueStore.getString(PREF_LAST_VIEW, "-1").equals(RENT_VIEW);
    }

    public boolean locationDialogShown() {
        // The flag is kept as the string "true" rather than a boolean; any other stored value, or
        // none, reads as false.
        return keyValueStore.getString(PRE_LOCATION_STAMP, "-1").equals("true");
    }

    public void setLocationStampShown() {
        keyValueStore.putString(PRE_LOCATION_STAMP, "true");
    }


    /**
     * The time stamp of the latest map refresh, as stored by {@link #makeMapTimeStamp()}.
     *
     * @return time stamp formatted as yyyyMMdd_HHmmss, or "-1" if none was stored
     */
    public String getTimeSinceLastMapRefresh() {
        return keyValueStore.getString(PREF_TIME_STAMP, "-1");
    }

    public void makeMapTimeStamp() {
        // The pattern always gives 15 characters with fixed-width fields, so stamps written in the
        // same time zone sort in time order as plain strings.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String now = simpleDateFormat.format(new Date());
        keyValueStore.putString(PREF_TIME_STAMP, now);
    }

    /**
     * All three arguments must be non-null, since length() is called on each. If both
     * customerNumber and phoneNumber are empty, nothing changes, the password included. Otherwise
     * each empty field is cleared to null and each non-empty one is saved, in the store and in
     * CustomerData.
     */
    public void updateRemoteLoginData(String customerNumber, String phoneNumber, String password) {
        // customerNumber & phoneNumber must not be empty at the same time
        if (customerNumber.length() == 0 && phoneNumber.length() == 0) {
            return;
        }

        // set customer number
        if (customerNumber.length() == 0) {
            keyValueStore.putString(context.getString(R.string.pref_customer_nr), null);
            CustomerData.getCurrent().setCustomerNumber(null);
        } else {
            keyValueStore.putString(context.getString(R.string.pref_customer_nr), customerNumber);
            CustomerData.getCurrent().setCustomerNumber(customerNumber);
        }

        // set phone number
        if (phoneNumber.length() == 0) {
            keyValueStore.putString(context.getString(R.string.pref_phone_nr), null);
            CustomerData.getCurrent().setPhoneNumber(null);
        } else {
            keyValueStore.putString(context.getString(R.string.pref_phone_nr), phoneNumber);
            CustomerData.getCurrent().setPhoneNumber(phoneNumber);
        }

        // get the password store option
        Boolean storePassword = keyValueStore.getBoolean(context.getString(R.string.pref_store_password), Boolean.TRUE);

        // delete password, if none has been given
        if (password.length() == 0) {
            // An empty password becomes null, which clears both the saved value and the one in
            // CustomerData.
            password = null;
        }

        // set password, if it should be stored
        if (storePassword.booleanValue() == true) {
            keyValueStore.putString(context.getString(R.string.pref_password), password);
        } else {
            // With storing turned off, the saved password is cleared, but CustomerData below still
            // receives the new one for the running session.
            keyValueStore.putString(context.getString(R.string.pref_password), null);
        }
        CustomerData.getCurrent().setPassword(password);
    }


    public boolean isAppModeChoiceVisible() {
        // True as soon as saveAppModeChoice has stored any mode; the stored enum name itself is
        // not checked.
        return keyValueStore.getString("APP_MODE_CHOICE", null) != null;
    }

    public void saveAppModeChoice(AppMode.Mode mode) {
        keyValueStore.putString("APP_MODE_CHOICE", mode.name());
    }

    public void setMapASTerrain() {
        // All three map setters write GoogleMap MAP_TYPE constants under the same
        // PrefKeys.MAP_MODE key, so the last call wins.
        keyValueStore.putInt(PrefKeys.MAP_MODE, GoogleMap.MAP_TYPE_TERRAIN);
    }

    /**
     * set Map as Satellite
     */
    public void setMapAsSattelite() {
        keyValueStore.putInt(PrefKeys.MAP_MODE, GoogleMap.MAP_TYPE_SATELLITE);
    }

    /**
     * set Map as Normal
     */
    public void setMapAsNormal() {
        keyValueStore.putInt(PrefKeys.MAP_MODE, GoogleMap.MAP_TYPE_NORMAL);
    }

    public void setMapAsStart() {
        keyValueStore.putString(prefLastView, "-1");
    }

    public void setRentAsStart() {
        keyValueStore.putString(prefLastView, RENT_VIEW);
    }
}
