/*
 * Dagger's root component for the app. Built from AppModule, it fills the @Inject fields of each
 * listed class when that class passes itself to the matching inject method, as ParticulateFragment
 * does in onCreate. Bindings marked @Singleton in AppModule are created once per component
 * instance, so all injected classes share one AnalyticManager, SharedPreferences, Settings and
 * KeyValueStore.
 */
package de.fenvonia.callabike.di;

import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.analytics.AnalyticManagerImpl;
import de.fenvonia.callabike.analytics.AnalyticsLoggingTree;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabike.dismantling.ui.DismantlingDusseldorfDialog;
import de.fenvonia.callabike.fragments.AbstractSearchFragment;
import de.fenvonia.callabike.fragments.SettingsFragment;
import de.fenvonia.callabike.fragments.StationBikeRentFragment;
import de.fenvonia.callabike.particulate.ui.ParticulateAnnouncement;
import de.fenvonia.callabike.particulate.ui.ParticulateFragment;
import de.fenvonia.callabike.store.Settings;
import de.fenvonia.callabike.ui.CABCoreMain;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    void inject(AnalyticManager analyticManager);

    void inject(AnalyticsStaticInjectionTarget analyticsStaticInjectionTarget);

    void inject(AnalyticsLoggingTree analyticsLoggingTree);

    void inject(AnalyticManagerImpl analyticManagerImpl);

    void inject(CABCoreMain cabCoreMain);

    void inject(Settings settings);

    void inject(SettingsFragment settingsFragment);

    void inject(AbstractSearchFragment abstractSearchFragment);

    void inject(StationBikeRentFragment stationBikeRentFragment);

    void inject(ParticulateFragment particulateFragment);

    void inject(ParticulateAnnouncement particulateAnnouncement);

    void inject(RentBikeConfirmDialog rentBikeConfirmDialog);

    void inject(DismantlingDusseldorfDialog dismantlingDusseldorfDialog);
}
