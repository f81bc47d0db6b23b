package de.fenvonia.callabikelib.data;

import android.content.Context;

import de.fenvonia.callabikelib.R;
import de.fenvonia.callabikelib.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * This class represents a CaB user.
 * 
 */
public class TechnicalUser extends CABObject {

    private String userName;
    private String password;

    static private TechnicalUser defaultUser = null;
    
    /**
     * The single shared instance is created on the first call. Later calls ignore their context.
     */
    static public TechnicalUser defaultUser(Context context) {

        if (null == defaultUser) 
            defaultUser = new TechnicalUser(context);
        
        return defaultUser;
    }

    /**
     * Returns null until defaultUser(Context) has been called at least once.
     */
    static public TechnicalUser defaultUser() {
        return defaultUser;
    }
    
    /**
     * Sole constructor.
     * 
     * @param context
     *            Used to retrieve the technical username and password from the app's string resources
     */
    public TechnicalUser(final Context context) {
        super();
        // The credentials come from string resources, so they are fixed per build and the same for
        // every app user.
        userName = context.getString(R.string.technical_user);
        password = context.getString(R.string.technical_password);
    }

    /**
     * Getter for the user's name.
     * 
     * @return user's name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Getter for the user's password.
     * 
     * @return user's password
     */
    public String getPassword() {
        return password;
    }

    @Override
    public SoapObject createRequestObject() {
        SoapObject base = super.createRequestObject();
        // The same two values this object holds are sent in every request that includes it.
        base.addProperty("User", userName);
        base.addProperty("Password", password);
        return base;
    }

    @Override
    protected String getDefaultName() {
        return "Type_UserData";
    }

}
