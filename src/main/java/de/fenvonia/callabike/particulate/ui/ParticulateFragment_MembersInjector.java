/*
 * Dagger members injector that fills a ParticulateFragment's analyticManager field. injectMembers
 * obtains the value from the provider each time it runs and delegates to the static
 * injectAnalyticManager, which assigns the field directly, so the field must not be private.
 */
package de.fenvonia.callabike.particulate.ui;

import dagger.MembersInjector;

import de.fenvonia.callabike.analytics.AnalyticManager;

import javax.inject.Provider;

public final class ParticulateFragment_MembersInjector implements MembersInjector<ParticulateFragment> {
  private final Provider<AnalyticManager> analyticManagerProvider;

  public ParticulateFragment_MembersInjector(Provider<AnalyticManager> analyticManagerProvider) {
    this.analyticManagerProvider = analyticManagerProvider;
  }

  public static MembersInjector<ParticulateFragment> create(
      Provider<AnalyticManager> analyticManagerProvider) {
    return new ParticulateFragment_MembersInjector(analyticManagerProvider);
  }

  @Override
  public void injectMembers(ParticulateFragment instance) {
    // The provider is consulted only when injection happens, not in the constructor.
    injectAnalyticManager(instance, analyticManagerProvider.get());
  }

  public static void injectAnalyticManager(ParticulateFragment instance,
      AnalyticManager analyticManager) {
    instance.analyticManager = analyticManager;
  }
}
