/*
 * Fills the sharedPreferences field of a DismantlingDusseldorfDialog through Dagger member
 * injection. The Provider given at construction is asked for a value on each injectMembers call,
 * and the static setter does the same assignment with a value obtained elsewhere.
 */
package de.fenvonia.callabike.dismantling.ui;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DismantlingDusseldorfDialog_MembersInjector implements MembersInjector<DismantlingDusseldorfDialog> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public DismantlingDusseldorfDialog_MembersInjector(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  public static MembersInjector<DismantlingDusseldorfDialog> create(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new DismantlingDusseldorfDialog_MembersInjector(sharedPreferencesProvider);
  }

  @Override
  public void injectMembers(DismantlingDusseldorfDialog instance) {
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
  }

  public static void injectSharedPreferences(DismantlingDusseldorfDialog instance,
      SharedPreferences sharedPreferences) {
    // Direct field write, so the dialog's field must be visible within this package.
    instance.sharedPreferences = sharedPreferences;
  }
}
