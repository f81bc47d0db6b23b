/*
 * Lets Dagger build a KeyValueStore from AppModule with a Context taken from a Provider. Each
 * get() asks contextProvider for the Context, passes it to module.keyValueStore and throws through
 * checkNotNullFromProvides on a null result.
 */
package de.fenvonia.callabike.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.fenvonia.callabike.store.KeyValueStore;

import javax.inject.Provider;

/**
 * Written by hand in the form Dagger generates for AppModule.keyValueStore(Context).
 */
public final class AppModule_KeyValueStoreFactory implements Factory<KeyValueStore> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_KeyValueStoreFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public KeyValueStore get() {
    // Reading the provider here, not in the constructor, resolves the Context binding only when a
    // store is requested.
    return keyValueStore(module, contextProvider.get());
  }

  public static AppModule_KeyValueStoreFactory create(AppModule module, Provider<Context> contextProvider) {
    return new AppModule_KeyValueStoreFactory(module, contextProvider);
  }

  public static KeyValueStore keyValueStore(AppModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.keyValueStore(context));
  }
}
