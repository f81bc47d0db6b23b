/*
 * Dagger members injector that sets the analyticManager field on an AnalyticsLoggingTree. The
 * create factory stores an AnalyticManager provider, and injectMembers asks it for a value on each
 * call. The value goes through the static injectAnalyticManager, which assigns the field directly
 * and can also be used without an injector instance.
 */
package de.fenvonia.callabike.analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AnalyticsLoggingTree_MembersInjector implements MembersInjector<AnalyticsLoggingTree> {
  private final Provider<AnalyticManager> analyticManagerProvider;

  public AnalyticsLoggingTree_MembersInjector(Provider<AnalyticManager> analyticManagerProvider) {
    this.analyticManagerProvider = analyticManagerProvider;
  }

  public static MembersInjector<AnalyticsLoggingTree> create(
      Provider<AnalyticManager> analyticManagerProvider) {
    return new AnalyticsLoggingTree_MembersInjector(analyticManagerProvider);
  }

  @Override
  public void injectMembers(AnalyticsLoggingTree instance) {
    injectAnalyticManager(instance, analyticManagerProvider.get());
  }

  public static void injectAnalyticManager(AnalyticsLoggingTree instance,
      AnalyticManager analyticManager) {
    instance.analyticManager = analyticManager;
  }
}
