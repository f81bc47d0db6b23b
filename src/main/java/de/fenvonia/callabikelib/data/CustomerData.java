/*
 * Keeps the logged-in customer's credentials and account type in one shared instance and mirrors
 * them into SharedPreferences, with the password kept through SecureStorage. setupCurrent must run
 * first: it stores the preferences, resolves the preference keys from string resources and then
 * loads saved data; logout, setValidated and updateLoginData all write through settings and fail
 * before that. createRequestObject turns the loaded values into a request carrying number or
 * phone, password and usage type.
 */
package de.fenvonia.callabikelib.data;

import android.content.Context;
import android.content.SharedPreferences;

import de.fenvonia.callabikelib.R;
import de.fenvonia.callabikelib.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class CustomerData extends CABObject {

    private static final long serialVersionUID = -1776435528614246412L;

    private String customerNumber;
    private String phoneNumber;
    private String password;
    private boolean validated = false;

    private AccountType accountType = AccountType.Standard;

    public enum AccountType {
        Standard,
        Private,
        Business
    }

    private String prefCustomerNr;

    private String prefPhoneNr;

    private String prefNamePassword;

    private String prefLoginValidated;

    private String prefPrivateUse;

    private String prefStorePassword;

    private SharedPreferences settings;
    private SecureStorage secureStorage;

    /**
     * Shared instance; stays null until setupCurrent or setCurrent assigns it.
     */
    private static CustomerData current = null;

    /**
     * Clears the number, phone and stored password, writes Standard as the account type and
     * persists validated as false.
     */
    public static void logout() {
        current.updateLoginData(null, null, null, true);
        current.saveAccountType(CustomerData.AccountType.Standard);
        current.setValidated(false);
    }

    /**
     * Only the first call uses its arguments; later calls return the existing instance and ignore
     * new settings or context.
     */
    public static CustomerData setupCurrent(SharedPreferences settings, Context context) {
        if (current == null) {
            current = new CustomerData();
            current.settings = settings;
            current.setupStrings(context);
            current.setupCurrent();
        }

        return current;
    }

    public static void setCurrent(CustomerData current) {
        CustomerData.current = current;
    }

    public static CustomerData getCurrent() {
        return current;
    }

    /**
     * Returns false, rather than throwing, when no instance has been set up.
     */
    public static boolean hasValidCredentials() {
        boolean result = current != null && current.isValidated();

        return result;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * commit writes synchronously, so the flag is on disk before this returns.
     */
    public void setValidated(boolean result) {
        validated = result;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(prefLoginValidated, result);
        editor.commit();
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * Reads the stored type: "-1" or no entry gives Standard, "1" gives Private, and any other
     * text, "0" included, gives Business.
     */
    public AccountType saveAccountType() {
        String accountTypeString = settings.getString(prefPrivateUse, "-1");
        AccountType accountType = AccountType.Standard;

        if (accountTypeString.contentEquals("-1")) {
            accountType = AccountType.Standard;
        } else if (accountTypeString.contentEquals("1")) {
            accountType = AccountType.Private;
        } else {
            accountType = AccountType.Business;
        }
        return accountType;
    }

    /**
     * Writes the inverse mapping, Standard "-1", Private "1" and Business "0", with apply, which
     * saves in the background, and then updates the field.
     */
    public void saveAccountType(AccountType privateUse) {
        String accountTypeString = "-1";
        switch (privateUse) {
            case Standard:
                accountTypeString = "-1";
                break;

            case Private:
                accountTypeString = "1";
                break;

            case Business:
                accountTypeString = "0";
                break;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefPrivateUse, accountTypeString);
        editor.apply();
        setAccountType(privateUse);
    }

    @Override
    public SoapObject createRequestObject() {
        SoapObject result = super.createRequestObject();

        // A customer number wins over the phone: when both are set, only Number and
        // PhoneUserEdited are sent.
        if (customerNumber != null) {
            result.addProperty("Number", customerNumber);
            result.addProperty("PhoneUserEdited", "true");
        } else {
            result.addProperty("Phone", phoneNumber);
        }

        result.addProperty("Password", password);
        // UsageType is sent only for Private or Business, so on this path a Standard account never
        // reaches the "dienstlich" branch of accountTypeString.
        if (accountType != AccountType.Standard) {
            result.addProperty("UsageType", accountTypeString());
        }
        return result;
    }

    public String accountTypeString() {
        return accountType == AccountType.Private ? "privat" : "dienstlich";
    }

    @Override
    protected String getDefaultName() {
        return "Type_CustomerData";
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    /**
     * Empty strings count as null for all three values, and the in-memory fields follow the same
     * rule.
     */
    public void updateLoginData(String customerNr, String phoneNr, String password, boolean shouldStorePassword) {
        SharedPreferences.Editor editor = settings.edit();

        if (customerNr == null || customerNr.length() == 0) {
            editor.putString(prefCustomerNr, null);
            setCustomerNumber(null);
        } else {
            editor.putString(prefCustomerNr, customerNr);
            setCustomerNumber(customerNr);
        }

        if (phoneNr == null || phoneNr.length() == 0) {
            editor.putString(prefPhoneNr, null);
            setPhoneNumber(null);
        } else {
            editor.putString(prefPhoneNr, phoneNr);
            setPhoneNumber(phoneNr);
        }

        editor.putBoolean(prefStorePassword, shouldStorePassword);

        if (password == null || password.length() == 0) {
            password = null;
        }

        // The password goes to secure storage only when storing is wanted and it is non-empty;
        // every other case removes any saved one, yet setPassword still keeps it in memory for
        // this session.
        if (shouldStorePassword) {
            if (password == null || password.length() == 0) {
                secureStorage.remove(prefNamePassword);
            } else {
                secureStorage.store(prefNamePassword, password);
            }
        } else {
            secureStorage.remove(prefNamePassword);
        }

        editor.apply();
        setPassword(password);
    }

    private String getString(Context context, int resource_id) {
        return context.getString(resource_id);
    }

    private void setupStrings(Context context) {
        prefCustomerNr = getString(context, R.string.pref_customer_nr);
        prefPhoneNr = getString(context, R.string.pref_phone_nr);
        prefNamePassword = getString(context, R.string.pref_password);
        prefLoginValidated = getString(context, R.string.pref_login_validated);
        prefPrivateUse = getString(context, R.string.pref_private_use);
        prefStorePassword = getString(context, R.string.pref_store_password);
    }

    /**
     * Order matters: secureStorage must exist before the password is read.
     */
    private void setupCurrent() {
        secureStorage = new SecureStorage(settings);

        setCustomerNumber(settings.getString(prefCustomerNr, null));
        setPhoneNumber(settings.getString(prefPhoneNr, null));

        String password = secureStorage.retrieve(prefNamePassword);
        if (password != null) {
            setPassword(password);
        }

        // A saved validated flag counts only when a password was found; if it was saved as true
        // without a password, it is reset to false on disk too.
        boolean validated = settings.getBoolean(prefLoginValidated, false);
        if (getPassword() != null) {
            this.validated = validated;
        } else if (validated) {
            setValidated(false);
        }

        // Loads the stored account type into the field.
        setAccountType(saveAccountType());
    }
}
