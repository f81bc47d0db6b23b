/*
 * Deep-link control for renting a bike. Each overridden extract method calls the base parser and
 * stores its result in a field, which the getters expose later. bikeNr is null when the link has
 * no bike parameter. returnToActivity is false unless the parameter equals "true".
 * commissionPartner stays null for the "rent" action, because only "rentbike" extracts it.
 */
package de.fenvonia.callabike.remote;

import android.net.Uri;

import de.fenvonia.callabike.util.TimeoutHolder;

public class RemoteRent extends RemoteControl {
    protected String bikeNr;
    protected Boolean returnToActivity;
    protected TimeoutHolder<String> commissionPartner;

    public RemoteRent() {
    }

    public RemoteRent(Uri uri) {
        super(uri);
    }

    protected String extractBikeNr(Uri uri) {
        bikeNr = super.extractBikeNr(uri);
        return bikeNr;
    }

    protected Boolean extractReturnToActivity(Uri url) {
        returnToActivity = super.extractReturnToActivity(url);
        return returnToActivity;
    }

    protected TimeoutHolder<String> extractCommissionPartner(Uri url) {
        commissionPartner = super.extractCommissionPartner(url);
        return commissionPartner;
    }

    public String getBikeNr() {
        return bikeNr;
    }

    public Boolean getReturn() {
        return returnToActivity;
    }

    public TimeoutHolder<String> getCommissionPartner() {
        return commissionPartner;
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Override
    public boolean isRent() {
        return true;
    }
}
