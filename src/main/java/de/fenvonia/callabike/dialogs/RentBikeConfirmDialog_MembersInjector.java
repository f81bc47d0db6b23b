/*
 * Supplies a RentBikeConfirmDialog with its AnalyticManager through Dagger member injection. A
 * Provider is held from construction, and each injectMembers call takes one instance from it and
 * writes it straight into the dialog's analyticManager field.
 */
package de.fenvonia.callabike.dialogs;

import dagger.MembersInjector;

import de.fenvonia.callabike.analytics.AnalyticManager;

import javax.inject.Provider;

public final class RentBikeConfirmDialog_MembersInjector implements MembersInjector<RentBikeConfirmDialog> {
  private final Provider<AnalyticManager> analyticManagerProvider;

  public RentBikeConfirmDialog_MembersInjector(Provider<AnalyticManager> analyticManagerProvider) {
    this.analyticManagerProvider = analyticManagerProvider;
  }

  public static MembersInjector<RentBikeConfirmDialog> create(
      Provider<AnalyticManager> analyticManagerProvider) {
    return new RentBikeConfirmDialog_MembersInjector(analyticManagerProvider);
  }

  @Override
  public void injectMembers(RentBikeConfirmDialog instance) {
    // get() is called on every injection, so whether separate dialogs share one manager depends on
    // how the provider is scoped.
    injectAnalyticManager(instance, analyticManagerProvider.get());
  }

  public static void injectAnalyticManager(RentBikeConfirmDialog instance,
      AnalyticManager analyticManager) {
    instance.analyticManager = analyticManager;
  }
}
