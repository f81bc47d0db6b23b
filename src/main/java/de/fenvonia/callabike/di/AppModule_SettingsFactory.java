/*
 * Lets Dagger obtain Settings from AppModule: get() calls the static settings, which calls
 * module.settings() each time and throws through checkNotNullFromProvides on a null result.
 */
package de.fenvonia.callabike.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.fenvonia.callabike.store.Settings;

/**
 * Written by hand in the form Dagger generates for AppModule.settings().
 */
public final class AppModule_SettingsFactory implements Factory<Settings> {
  private final AppModule module;

  public AppModule_SettingsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Settings get() {
    return settings(module);
  }

  public static AppModule_SettingsFactory create(AppModule module) {
    return new AppModule_SettingsFactory(module);
  }

  public static Settings settings(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.settings());
  }
}
