// Stand-in for de.galrofen.particulate.service.ParticulateProvider of the particulate library,
// which no registry serves: the members the app calls (ParticulateProviderFactory, the view model).
package de.galrofen.particulate.service;

import androidx.lifecycle.LiveData;

import de.galrofen.particulate.model.ParticulateResponse;
import de.galrofen.particulate.service.error.RetrofitErrorHandler;

public interface ParticulateProvider {

    LiveData<ParticulateResponse> login(RetrofitErrorHandler handler);

    LiveData<ParticulateResponse> updateCoins(RetrofitErrorHandler handler);

    /**
     * Drops the auth key, so the next login or updateCoins asks the backend for a new one.
     */
    void refreshAuthKey();

    String getLink();

    boolean isTestMode();
}
