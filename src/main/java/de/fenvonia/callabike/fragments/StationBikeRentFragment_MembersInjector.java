/*
 * Dagger members injector that fills the analyticManager field of StationBikeRentFragment. The
 * value comes from the provider given at construction, and the provider's get is called again on
 * every injection.
 */
package de.fenvonia.callabike.fragments;

import dagger.MembersInjector;

import de.fenvonia.callabike.analytics.AnalyticManager;

import javax.inject.Provider;

public final class StationBikeRentFragment_MembersInjector
        implements MembersInjector<StationBikeRentFragment> {
    private final Provider<AnalyticManager> analyticManagerProvider;

    public StationBikeRentFragment_MembersInjector(
            Provider<AnalyticManager> analyticManagerProvider) {

        this.analyticManagerProvider = analyticManagerProvider;
    }

    public static MembersInjector<StationBikeRentFragment> create(
            Provider<AnalyticManager> analyticManagerProvider) {
        return new StationBikeRentFragment_MembersInjector(analyticManagerProvider);
    }

    @Override
    public void injectMembers(StationBikeRentFragment instance) {
        injectAnalyticManager(instance, analyticManagerProvider.get());
    }

    public static void injectAnalyticManager(
            StationBikeRentFragment instance, AnalyticManager analyticManager) {
        // Writes the field directly, which works because analyticManager is package-private.
        instance.analyticManager = analyticManager;
    }
}
