/*
 * Login credentials and account type of the current user, held as a lazily created static
 * singleton. setupCurrent wires SharedPreferences, resolves the preference keys from string
 * resources and restores the stored state. Calls must follow the order settings, then
 * setupStrings, then setupCurrent, because each step uses what the one before set. The customer
 * number, phone number, validation flag and account type live in SharedPreferences. The password
 * is kept in SecureStorage. The object also builds the SOAP login request and the AuthData for
 * authenticated calls.
 */
package de.fenvonia.callabike.apiclient.data;

import android.content.Context;
import android.content.SharedPreferences;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.lib.CABObject;
import de.galrofen.particulate.auth.AuthData;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class CustomerData extends CABObject {

    public enum AccountType {
        Standard, Private, Business
    }

    private static final long serialVersionUID = -1776435528614246412L;

    private String customerNumber;
    private String phoneNumber;
    private String password;
    private boolean validated = false;
    private AccountType accountType = AccountType.Standard;

    private static CustomerData current;

    /**
     * Clears the stored numbers and password, resets the type to Standard and persists validated
     * as false. It needs setupCurrent to have run, because current must be non-null.
     */
    public static void logout() {
        current.updateLoginData(null, null, null, true);
        current.saveAccountType(AccountType.Standard);
        current.setValidated(false);
    }

    /**
     * Only the first call builds the singleton; later calls ignore both arguments and return the
     * existing instance.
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

    public static boolean hasValidCredentials() {
        return current != null && current.isValidated();
    }

    private SharedPreferences settings;
    private SecureStorage secureStorage;

    private String prefCustomerNr;
    private String prefPhoneNr;
    private String prefNamePassword;
    private String prefLoginValidated;
    private String prefPrivateUse;
    private String prefStorePassword;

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

    public void setValidated(boolean validated) {
        this.validated = validated;

        // commit writes synchronously, so the validated flag is on disk before this returns; the
        // other setters use the asynchronous apply.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(prefLoginValidated, validated);
        editor.commit();
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * Reads, not writes, the stored type. "-1" or no entry gives Standard, "1" gives Private, and
     * any other value gives Business.
     */
    public AccountType saveAccountType() {
        final String str = settings.getString(prefPrivateUse, "-1");
        if (str.contentEquals("-1"))
            return AccountType.Standard;
        if (str.contentEquals("1"))
            return AccountType.Private;
        return AccountType.Business;
    }

    public void saveAccountType(AccountType type) {
        // Standard falls through the switch and keeps "-1", which matches what the reading method
        // treats as Standard.
        String str = "-1"; // none
        switch (type) {
            case Private:
                str = "1";
                break;
            case Business:
                str = "0";
                break;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefPrivateUse, str);
        editor.apply();

        setAccountType(type);
    }

    @Override
    public SoapObject createRequestObject() {
        // The customer number, when present, takes precedence over the phone number and adds
        // PhoneUserEdited "true". Standard accounts send no UsageType.
        SoapObject req = super.createRequestObject();
        if (customerNumber != null) {
            req.addProperty("Number", customerNumber);
            req.addProperty("PhoneUserEdited", "true");
        } else {
            req.addProperty("Phone", phoneNumber);
        }
        req.addProperty("Password", password);

        if (accountType != AccountType.Standard) {
            req.addProperty("UsageType", accountTypeString());
        }

        return req;
    }

    /**
     * Only Private maps to "privat"; Business and Standard both yield "dienstlich".
     */
    public String accountTypeString() {
        return accountType == AccountType.Private ?
            "privat" : "dienstlich";
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public CustomerData() {
    }

    /**
     * Null or empty values clear both the stored key and the field. The password is written to
     * SecureStorage only when savePassword is true and it is non-empty, and is removed in every
     * other case. The field still keeps a non-empty password when it is not saved.
     */
    public void updateLoginData(String customerNumber, String phoneNumber, String password,
                                boolean savePassword) {
        SharedPreferences.Editor editor = settings.edit();
        if (customerNumber != null && customerNumber.length() != 0) {
            editor.putString(prefCustomerNr, customerNumber);
            setCustomerNumber(customerNumber);
        } else {
            editor.putString(prefCustomerNr, null);
            setCustomerNumber(null);
        }

        if (phoneNumber != null && phoneNumber.length() != 0) {
            editor.putString(prefPhoneNr, phoneNumber);
            setPhoneNumber(phoneNumber);
        } else {
            editor.putString(prefPhoneNr, null);
            setPhoneNumber(null);
        }

        editor.putBoolean(prefStorePassword, savePassword);
        if (password == null || password.length() == 0) {
            password = null;
        }
        if (savePassword) {
            if (password != null && password.length() != 0) {
                secureStorage.store(prefNamePassword, password);
            } else {
                secureStorage.remove(prefNamePassword);
            }
        } else {
            secureStorage.remove(prefNamePassword);
        }

        editor.apply();
        setPassword(password);
    }

    private String getString(Context context, int id) {
        return context.getString(id);
    }

    private void setupStrings(Context context) {
        prefCustomerNr = getString(context, R.string.pref_customer_nr);
        prefPhoneNr = getString(context, R.string.pref_phone_nr);
        prefNamePassword = getString(context, R.string.pref_password);
        prefLoginValidated = getString(context, R.string.pref_login_validated);
        prefPrivateUse = getString(context, R.string.pref_private_use);
        prefStorePassword = getString(context, R.string.pref_store_password);
    }

    private void setupCurrent() {
        secureStorage = new SecureStorage(settings);

        setCustomerNumber(settings.getString(prefCustomerNr, null));
        setPhoneNumber(settings.getString(prefPhoneNr, null));

        String password = secureStorage.retrieve(prefNamePassword);
        if (password != null)
            setPassword(password);

        // A stored validated flag is only trusted when a password was restored. If there is none
        // and the flag was true, it is reset and persisted as false.
        boolean validated = settings.getBoolean(prefLoginValidated, false);
        if (getPassword() != null)
            this.validated = validated;
        else if (validated)
            setValidated(false);

        accountType = saveAccountType();
    }

    /**
     * Combines the technical user's credentials with the current customer's. getCurrent must be
     * non-null.
     */
    public static AuthData toAuthData(Context ctx) {
        CustomerData user = getCurrent();
        TechnicalUser tu = TechnicalUser.defaultUser(ctx);

        return new AuthData(
            tu.getUserName(), tu.getPassword(),
            user.password, user.customerNumber, user.phoneNumber);
    }

    @Override
    protected String getDefaultName() {
        return "Type_CustomerData";
    }
}
