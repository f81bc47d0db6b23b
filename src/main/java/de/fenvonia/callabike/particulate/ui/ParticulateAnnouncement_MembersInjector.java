/*
 * Dagger members injector that sets a ParticulateAnnouncement's analyticManager field.
 * injectMembers asks the provider for a value on each call and passes it to the static
 * injectAnalyticManager, which can also be called directly. The field is assigned directly, so it
 * cannot be private.
 */
package de.fenvonia.callabike.particulate.ui;

import dagger.MembersInjector;

import de.fenvonia.callabike.analytics.AnalyticManager;

import javax.inject.Provider;

public final class ParticulateAnnouncement_MembersInjector implements MembersInjector<ParticulateAnnouncement> {
  private final Provider<AnalyticManager> analyticManagerProvider;

  public ParticulateAnnouncement_MembersInjector(Provider<AnalyticManager> analyticManagerProvider) {
    this.analyticManagerProvider = analyticManagerProvider;
  }

  public static MembersInjector<ParticulateAnnouncement> create(
      Provider<AnalyticManager> analyticManagerProvider) {
    return new ParticulateAnnouncement_MembersInjector(analyticManagerProvider);
  }

  @Override
  public void injectMembers(ParticulateAnnouncement instance) {
    // The provider is queried here, at injection time, not when the injector is built.
    injectAnalyticManager(instance, analyticManagerProvider.get());
  }

  public static void injectAnalyticManager(ParticulateAnnouncement instance,
      AnalyticManager analyticManager) {
    instance.analyticManager = analyticManager;
  }
}
