/*
 * Fills the two injected fields of Settings. injectMembers calls get() once on each provider,
 * keyValueStore first and context second, and assigns the results directly to Settings'
 * package-private fields. The static inject methods each do a single assignment, for callers that
 * already hold the value.
 */
package de.fenvonia.callabike.store;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Settings_MembersInjector implements MembersInjector<Settings> {
  private final Provider<KeyValueStore> keyValueStoreProvider;

  private final Provider<Context> contextProvider;

  public Settings_MembersInjector(
      Provider<KeyValueStore> keyValueStoreProvider, Provider<Context> contextProvider) {
    this.keyValueStoreProvider = keyValueStoreProvider;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<Settings> create(
      Provider<KeyValueStore> keyValueStoreProvider, Provider<Context> contextProvider) {
    return new Settings_MembersInjector(keyValueStoreProvider, contextProvider);
  }

  @Override
  public void injectMembers(Settings instance) {
    // Settings' constructor reaches this through App.getComponent().inject, so both fields are set
    // before any Settings method runs.
    injectKeyValueStore(instance, keyValueStoreProvider.get());
    injectContext(instance, contextProvider.get());
  }

  public static void injectKeyValueStore(Settings instance, KeyValueStore keyValueStore) {
    instance.keyValueStore = keyValueStore;
  }

  public static void injectContext(Settings instance, Context context) {
    instance.context = context;
  }
}
