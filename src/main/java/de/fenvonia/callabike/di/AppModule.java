/*
 * Supplies the app-wide objects for AppComponent, all built from the App passed in when the
 * component is created. Context resolves to that App, and Dagger hands it to the preferences and
 * key-value store providers, so neither is tied to an activity.
 */
package de.fenvonia.callabike.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.analytics.AnalyticManager;
import de.fenvonia.callabike.analytics.AnalyticManagerImpl;
import de.fenvonia.callabike.store.KeyValueStore;
import de.fenvonia.callabike.store.PrefStore;
import de.fenvonia.callabike.store.Settings;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {

    private final App app;

    public AppModule(App app) {
        this.app = app;
    }

    @Provides
    @Singleton
    AnalyticManager analyticManager() {
        // Built with the App itself rather than through the Context binding.
        return new AnalyticManagerImpl(app);
    }

    @Provides
    @Singleton
    Context context() {
        return app;
    }

    @Provides
    @Singleton
    SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Provides
    @Singleton
    Settings settings() {
        return new Settings();
    }

    @Provides
    @Singleton
    KeyValueStore keyValueStore(Context context) {
        return new PrefStore(context);
    }
}
