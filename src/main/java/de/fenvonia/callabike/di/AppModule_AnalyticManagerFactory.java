/*
 * Lets Dagger obtain an AnalyticManager from AppModule. Both get() and the static analyticManager
 * call the module method on every use, and checkNotNullFromProvides throws if it returns null.
 */
package de.fenvonia.callabike.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.fenvonia.callabike.analytics.AnalyticManager;

/**
 * Written by hand in the form Dagger generates for AppModule.analyticManager().
 */
public final class AppModule_AnalyticManagerFactory implements Factory<AnalyticManager> {
  private final AppModule module;

  public AppModule_AnalyticManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public AnalyticManager get() {
    return analyticManager(module);
  }

  public static AppModule_AnalyticManagerFactory create(AppModule module) {
    return new AppModule_AnalyticManagerFactory(module);
  }

  public static AnalyticManager analyticManager(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.analyticManager());
  }
}
