/*
 * Lets Dagger build SharedPreferences from AppModule with a Context taken from a Provider. Each
 * get() asks contextProvider for the Context, passes it to module.preferences and throws through
 * checkNotNullFromProvides on a null result.
 */
package de.fenvonia.callabike.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Written by hand in the form Dagger generates for AppModule.preferences(Context).
 */
public final class AppModule_PreferencesFactory implements Factory<SharedPreferences> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_PreferencesFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // The Context is fetched at call time, so the provider is consulted only when preferences are
    // requested.
    return preferences(module, contextProvider.get());
  }

  public static AppModule_PreferencesFactory create(AppModule module, Provider<Context> contextProvider) {
    return new AppModule_PreferencesFactory(module, contextProvider);
  }

  public static SharedPreferences preferences(AppModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.preferences(context));
  }
}
