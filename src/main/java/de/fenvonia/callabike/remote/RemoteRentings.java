/*
 * Deep-link control for the rentals list; it carries no parameters and requires a login.
 */
package de.fenvonia.callabike.remote;

import android.net.Uri;

public class RemoteRentings extends RemoteControl {

    public RemoteRentings() {
    }

    public RemoteRentings(Uri uri) {
        super(uri);
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Override
    public boolean isRentings() {
        return true;
    }

}
