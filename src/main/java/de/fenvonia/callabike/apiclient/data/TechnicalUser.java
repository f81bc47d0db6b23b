/*
 * Supplies fixed service credentials read from string resources. It keeps one lazily created
 * shared instance and adds the credentials as User and Password to request objects.
 */
package de.fenvonia.callabike.apiclient.data;

import android.content.Context;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class TechnicalUser extends CABObject {

    private String userName;

    private String password;

    private static TechnicalUser defaultUser;

    public static TechnicalUser defaultUser(Context context) {
        // Only the first Context builds the instance; later calls return it unchanged, whatever
        // Context they pass.
        if (defaultUser == null) {
            defaultUser = new TechnicalUser(context);
        }
        return defaultUser;
    }

    /**
     * Returns null until defaultUser(Context) has run at least once.
     */
    public static TechnicalUser defaultUser() {
        return defaultUser;
    }

    public TechnicalUser(Context context) {
        userName = context.getString(R.string.technical_user);
        password = context.getString(R.string.technical_password);
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public SoapObject createRequestObject() {
        SoapObject result = super.createRequestObject();

        result.addProperty("User", userName);
        result.addProperty("Password", password);

        return result;
    }

    @Override
    protected String getDefaultName() {
        return "Type_UserData";
    }
}
