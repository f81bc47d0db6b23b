/*
 * Result of the rent and rentbike actions. Each overridden extract method calls the base version
 * and keeps the result in a field for the getters. Fields stay null until extractRemoteControl
 * calls the matching method, so commissionPartner is null for rent. Renting requires login.
 */
package de.fenvonia.callabikecore.remote;

import android.net.Uri;

import de.fenvonia.callabikecore.util.TimeoutHolder;

public class RemoteRent extends RemoteControl {
    protected String bikeNr;
    protected Boolean Return;
    protected TimeoutHolder<String> commissionPartner;


    public RemoteRent() {
        super();
    }

    public RemoteRent(Uri uri) {
        super(uri);
    }
    @Override
    protected String extractBikeNr(Uri uri) {
        return bikeNr = super.extractBikeNr(uri);
    }
    @Override
    protected Boolean extractReturnToActivity(Uri uri) {
        return Return = super.extractReturnToActivity(uri);
    }

    @Override
    protected TimeoutHolder<String> extractCommissionPartner(Uri uri) {
        return commissionPartner = super.extractCommissionPartner(uri);
    }


    public String getBikeNr() {
        return bikeNr;
    }

    public Boolean getReturn() {
        return Return;
    }

    public TimeoutHolder<String> getCommissionPartner() {
        return commissionPartner;
    }

    @Override
    public boolean needsLogin()  { return true; }

    @Override
    public boolean isRent() { return true; }
}
