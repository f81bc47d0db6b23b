/*
 * Puts the AnalyticManager and Settings dependencies into a SettingsFragment's package-visible
 * fields. injectMembers takes one value from each provider per call and assigns it through the
 * static setters, which can also be called directly. Injection has to finish before the fragment's
 * onCreateView, which uses both fields.
 */
package de.fenvonia.callabike.fragments;

import dagger.MembersInjector;

import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.store.Settings;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  private final Provider<AnalyticManager> analyticManagerProvider;

  private final Provider<Settings> settingsProvider;

  public SettingsFragment_MembersInjector(Provider<AnalyticManager> analyticManagerProvider,
      Provider<Settings> settingsProvider) {
    this.analyticManagerProvider = analyticManagerProvider;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<SettingsFragment> create(
      Provider<AnalyticManager> analyticManagerProvider, Provider<Settings> settingsProvider) {
    return new SettingsFragment_MembersInjector(analyticManagerProvider, settingsProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    // Analytics first, then settings; each provider get may return a new or a shared instance,
    // depending on how it is bound.
    injectAnalyticManager(instance, analyticManagerProvider.get());
    injectSettings(instance, settingsProvider.get());
  }

  public static void injectAnalyticManager(SettingsFragment instance, AnalyticManager analyticManager) {
    instance.analyticManager = analyticManager;
  }

  public static void injectSettings(SettingsFragment instance, Settings settings) {
    instance.settings = settings;
  }
}
