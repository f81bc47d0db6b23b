/*
 * Injects Settings into an AbstractSearchFragment: create wraps the Provider, and injectMembers
 * pulls one Settings value from it and assigns it to the fragment's settings field through
 * injectSettings.
 */
package de.fenvonia.callabike.fragments;

import dagger.MembersInjector;

import de.fenvonia.callabike.store.Settings;

import javax.inject.Provider;

public final class AbstractSearchFragment_MembersInjector implements MembersInjector<AbstractSearchFragment> {
  private final Provider<Settings> settingsProvider;

  public AbstractSearchFragment_MembersInjector(Provider<Settings> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<AbstractSearchFragment> create(Provider<Settings> settingsProvider) {
    return new AbstractSearchFragment_MembersInjector(settingsProvider);
  }

  @Override
  public void injectMembers(AbstractSearchFragment instance) {
    // A fresh get() is made on every call, so scoping the provider decides whether fragments share
    // one Settings.
    injectSettings(instance, settingsProvider.get());
  }

  public static void injectSettings(AbstractSearchFragment instance, Settings settings) {
    instance.settings = settings;
  }
}
