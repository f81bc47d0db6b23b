/*
 * Dagger members injector that fills the settings field of an AnalyticManagerImpl. The create
 * factory wraps a SharedPreferences provider, and injectMembers asks that provider for a value on
 * each call. It then hands the value to the static injectSettings, which writes the field directly
 * and can also be called on its own.
 */
package de.fenvonia.callabike.analytics;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AnalyticManagerImpl_MembersInjector implements MembersInjector<AnalyticManagerImpl> {
  private final Provider<SharedPreferences> settingsProvider;

  public AnalyticManagerImpl_MembersInjector(Provider<SharedPreferences> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<AnalyticManagerImpl> create(
      Provider<SharedPreferences> settingsProvider) {
    return new AnalyticManagerImpl_MembersInjector(settingsProvider);
  }

  @Override
  public void injectMembers(AnalyticManagerImpl instance) {
    // The provider is queried on every injection, so whether instances share one SharedPreferences
    // depends on the provider's scope.
    injectSettings(instance, settingsProvider.get());
  }

  public static void injectSettings(AnalyticManagerImpl instance, SharedPreferences settings) {
    instance.settings = settings;
  }
}
