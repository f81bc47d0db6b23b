/*
 * Dagger members injector that fills the settings and analyticManager fields of an already
 * constructed CABCoreMain from two providers. Each injectMembers call takes one value from each
 * provider and passes it to the static setters, which write the fields directly, so those fields
 * cannot be private. The static setters can also be called alone to inject a single field.
 */
package de.fenvonia.callabike.ui;

import dagger.MembersInjector;

import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.store.Settings;

import javax.inject.Provider;

public final class CABCoreMain_MembersInjector implements MembersInjector<CABCoreMain> {
  private final Provider<Settings> settingsProvider;

  private final Provider<AnalyticManager> analyticManagerProvider;

  public CABCoreMain_MembersInjector(
      Provider<Settings> settingsProvider, Provider<AnalyticManager> analyticManagerProvider) {

    this.settingsProvider = settingsProvider;
    this.analyticManagerProvider = analyticManagerProvider;
  }

  public static MembersInjector<CABCoreMain> create(
      Provider<Settings> settingsProvider, Provider<AnalyticManager> analyticManagerProvider) {
    return new CABCoreMain_MembersInjector(settingsProvider, analyticManagerProvider);
  }

  @Override
  public void injectMembers(CABCoreMain instance) {
    // Settings is set before the analytics manager.
    injectSettings(instance, settingsProvider.get());
    injectAnalyticManager(instance, analyticManagerProvider.get());
  }

  public static void injectSettings(CABCoreMain instance, Settings settings) {
    instance.settings = settings;
  }

  public static void injectAnalyticManager(
      CABCoreMain instance, AnalyticManager analyticManager) {
    instance.analyticManager = analyticManager;
  }
}
