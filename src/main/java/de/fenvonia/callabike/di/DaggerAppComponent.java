/*
 * Builds the app's dependency graph from one AppModule and supplies shared objects to the classes
 * that AppComponent can inject. The Builder requires an AppModule. The private constructor then
 * runs initialize, which wraps each module factory in DoubleCheck so that each dependency is
 * created once per component and reused after that. Each public inject overload hands off to a
 * private helper. The helper reads values from those providers and sets them on the instance
 * through the generated MembersInjector classes. The context provider is created first because the
 * preferences and key-value store factories both take it.
 */
package de.fenvonia.callabike.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.analytics.AnalyticManagerImpl;
import de.fenvonia.callabike.analytics.AnalyticManagerImpl_MembersInjector;
import de.fenvonia.callabike.analytics.AnalyticsLoggingTree;
import de.fenvonia.callabike.analytics.AnalyticsLoggingTree_MembersInjector;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget_MembersInjector;
import de.fenvonia.callabike.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabike.dialogs.RentBikeConfirmDialog_MembersInjector;
import de.fenvonia.callabike.dismantling.ui.DismantlingDusseldorfDialog;
import de.fenvonia.callabike.dismantling.ui.DismantlingDusseldorfDialog_MembersInjector;
import de.fenvonia.callabike.fragments.AbstractSearchFragment;
import de.fenvonia.callabike.fragments.AbstractSearchFragment_MembersInjector;
import de.fenvonia.callabike.fragments.SettingsFragment;
import de.fenvonia.callabike.fragments.SettingsFragment_MembersInjector;
import de.fenvonia.callabike.fragments.StationBikeRentFragment;
import de.fenvonia.callabike.fragments.StationBikeRentFragment_MembersInjector;
import de.fenvonia.callabike.particulate.ui.ParticulateAnnouncement;
import de.fenvonia.callabike.particulate.ui.ParticulateAnnouncement_MembersInjector;
import de.fenvonia.callabike.particulate.ui.ParticulateFragment;
import de.fenvonia.callabike.particulate.ui.ParticulateFragment_MembersInjector;
import de.fenvonia.callabike.store.KeyValueStore;
import de.fenvonia.callabike.store.Settings;
import de.fenvonia.callabike.store.Settings_MembersInjector;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.ui.CABCoreMain_MembersInjector;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private final DaggerAppComponent appComponent = this;

  /**
   * Like the other provider fields, this is set once in initialize and is only read by the inject
   * helpers afterwards.
   */
  private Provider<AnalyticManager> analyticManagerProvider;

  private Provider<SharedPreferences> preferencesProvider;

  private Provider<Context> contextProvider;

  private Provider<Settings> settingsProvider;

  private Provider<KeyValueStore> keyValueStoreProvider;

  /**
   * Only Builder.build calls this, so the module is always non-null here.
   */
  private DaggerAppComponent(AppModule appModuleParam) {

    initialize(appModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: contextProvider must be assigned before the preferences and key-value store
   * factories are created, because they capture it; swapping the lines would hand them a null
   * provider.
   */
  private void initialize(final AppModule appModuleParam) {
    // DoubleCheck memoizes: the first get() calls the module factory, and every later get()
    // returns that same instance.
    this.analyticManagerProvider = DoubleCheck.provider(AppModule_AnalyticManagerFactory.create(appModuleParam));
    this.contextProvider = DoubleCheck.provider(AppModule_ContextFactory.create(appModuleParam));
    this.preferencesProvider = DoubleCheck.provider(AppModule_PreferencesFactory.create(appModuleParam, contextProvider));
    this.settingsProvider = DoubleCheck.provider(AppModule_SettingsFactory.create(appModuleParam));
    this.keyValueStoreProvider = DoubleCheck.provider(AppModule_KeyValueStoreFactory.create(appModuleParam, contextProvider));
  }

  /**
   * No members are set for this type; the call leaves the instance untouched.
   */
  @Override
  public void inject(AnalyticManager analyticManager) {
  }

  @Override
  public void inject(AnalyticsStaticInjectionTarget analyticsStaticInjectionTarget) {
    injectAnalyticsStaticInjectionTarget(analyticsStaticInjectionTarget);
  }

  @Override
  public void inject(AnalyticsLoggingTree analyticsLoggingTree) {
    injectAnalyticsLoggingTree(analyticsLoggingTree);
  }

  @Override
  public void inject(AnalyticManagerImpl analyticManagerImpl) {
    injectAnalyticManagerImpl(analyticManagerImpl);
  }

  @Override
  public void inject(CABCoreMain cabCoreMain) {
    injectCABCoreMain(cabCoreMain);
  }

  @Override
  public void inject(Settings settings) {
    injectSettings(settings);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    injectSettingsFragment(settingsFragment);
  }

  @Override
  public void inject(AbstractSearchFragment abstractSearchFragment) {
    injectAbstractSearchFragment(abstractSearchFragment);
  }

  @Override
  public void inject(StationBikeRentFragment stationBikeRentFragment) {
    injectStationBikeRentFragment(stationBikeRentFragment);
  }

  @Override
  public void inject(ParticulateFragment particulateFragment) {
    injectParticulateFragment(particulateFragment);
  }

  @Override
  public void inject(ParticulateAnnouncement particulateAnnouncement) {
    injectParticulateAnnouncement(particulateAnnouncement);
  }

  @Override
  public void inject(RentBikeConfirmDialog rentBikeConfirmDialog) {
    injectRentBikeConfirmDialog(rentBikeConfirmDialog);
  }

  @Override
  public void inject(DismantlingDusseldorfDialog dismantlingDusseldorfDialog) {
    injectDismantlingDusseldorfDialog(dismantlingDusseldorfDialog);
  }

  /**
   * Each helper returns the instance it was given after setting its members.
   */
  private AnalyticsStaticInjectionTarget injectAnalyticsStaticInjectionTarget(
      AnalyticsStaticInjectionTarget instance) {
    AnalyticsStaticInjectionTarget_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    return instance;
  }

  private AnalyticsLoggingTree injectAnalyticsLoggingTree(AnalyticsLoggingTree instance) {
    AnalyticsLoggingTree_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    return instance;
  }

  private AnalyticManagerImpl injectAnalyticManagerImpl(AnalyticManagerImpl instance) {
    // The value passed here comes from the SharedPreferences provider, not from the Settings
    // provider, despite the injector method's name.
    AnalyticManagerImpl_MembersInjector.injectSettings(instance, preferencesProvider.get());
    return instance;
  }

  private CABCoreMain injectCABCoreMain(CABCoreMain instance) {
    // Settings is set before the analytic manager; both come from the component's single cached
    // instances.
    CABCoreMain_MembersInjector.injectSettings(instance, settingsProvider.get());
    CABCoreMain_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    return instance;
  }

  private Settings injectSettings(Settings instance) {
    // The key-value store and Settings receive the same cached Context instance that the
    // preferences factory uses.
    Settings_MembersInjector.injectKeyValueStore(instance, keyValueStoreProvider.get());
    Settings_MembersInjector.injectContext(instance, contextProvider.get());
    return instance;
  }

  private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    SettingsFragment_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    SettingsFragment_MembersInjector.injectSettings(instance, settingsProvider.get());
    return instance;
  }

  private AbstractSearchFragment injectAbstractSearchFragment(AbstractSearchFragment instance) {
    AbstractSearchFragment_MembersInjector.injectSettings(instance, settingsProvider.get());
    return instance;
  }

  private StationBikeRentFragment injectStationBikeRentFragment(StationBikeRentFragment instance) {
    StationBikeRentFragment_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    return instance;
  }

  private ParticulateFragment injectParticulateFragment(ParticulateFragment instance) {
    ParticulateFragment_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    return instance;
  }

  private ParticulateAnnouncement injectParticulateAnnouncement(ParticulateAnnouncement instance) {
    ParticulateAnnouncement_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    return instance;
  }

  private RentBikeConfirmDialog injectRentBikeConfirmDialog(RentBikeConfirmDialog instance) {
    RentBikeConfirmDialog_MembersInjector.injectAnalyticManager(instance, analyticManagerProvider.get());
    return instance;
  }

  private DismantlingDusseldorfDialog injectDismantlingDusseldorfDialog(
      DismantlingDusseldorfDialog instance) {
    // Receives the same cached SharedPreferences that AnalyticManagerImpl gets.
    DismantlingDusseldorfDialog_MembersInjector.injectSharedPreferences(instance, preferencesProvider.get());
    return instance;
  }

  /**
   * An AppModule must be supplied before build is called.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // A null module is rejected right away with a NullPointerException instead of failing later
      // in build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if appModule was never set.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
