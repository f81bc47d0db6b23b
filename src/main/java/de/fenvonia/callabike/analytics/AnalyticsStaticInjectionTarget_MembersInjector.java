/*
 * Dagger members injector for AnalyticsStaticInjectionTarget. It stores an AnalyticManager
 * provider, and injectMembers asks it for a value on each call. The value is passed to the static
 * injectAnalyticManager, which writes the target's analyticManager field. Bike later reads that
 * manager through AnalyticsStaticInjectionTarget.getAnalytics(), so injection has to happen before
 * any bike data is parsed.
 */
package de.fenvonia.callabike.analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AnalyticsStaticInjectionTarget_MembersInjector implements MembersInjector<AnalyticsStaticInjectionTarget> {
  private final Provider<AnalyticManager> analyticManagerProvider;

  public AnalyticsStaticInjectionTarget_MembersInjector(
      Provider<AnalyticManager> analyticManagerProvider) {
    this.analyticManagerProvider = analyticManagerProvider;
  }

  public static MembersInjector<AnalyticsStaticInjectionTarget> create(
      Provider<AnalyticManager> analyticManagerProvider) {
    return new AnalyticsStaticInjectionTarget_MembersInjector(analyticManagerProvider);
  }

  @Override
  public void injectMembers(AnalyticsStaticInjectionTarget instance) {
    injectAnalyticManager(instance, analyticManagerProvider.get());
  }

  public static void injectAnalyticManager(AnalyticsStaticInjectionTarget instance,
      AnalyticManager analyticManager) {
    // Assigns the field directly. A null value is stored as given, with no check.
    instance.analyticManager = analyticManager;
  }
}
