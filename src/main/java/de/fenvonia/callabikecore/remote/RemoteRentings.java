/*
 * Result of the rentings action; it carries no parameters and only marks that login is required.
 */
package de.fenvonia.callabikecore.remote;

import android.net.Uri;

public class RemoteRentings extends RemoteControl {

    public RemoteRentings() {
        super();
    }

    public RemoteRentings(Uri uri) {
        super(uri);
    }

    @Override
    public boolean needsLogin()  { return true; }
    @Override
    public boolean isRentings() { return true; }

}
