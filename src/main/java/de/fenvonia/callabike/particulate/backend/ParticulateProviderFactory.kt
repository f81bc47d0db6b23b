package de.fenvonia.callabike.particulate.backend

import android.app.Application

import com.readystatesoftware.chuck.ChuckInterceptor

import de.fenvonia.callabike.apiclient.data.CustomerData
import de.fenvonia.callabike.apiclient.lib.AppMode
import de.galrofen.particulate.service.ParticulateDataProvider
import de.galrofen.particulate.service.ParticulateProvider

object ParticulateProviderFactory {
    private lateinit var provider: ParticulateProvider

    fun getProviderInstance(application: Application): ParticulateProvider {
        val testMode = AppMode.isTestMode()
        // recreate the provider whenever the app mode changed
        if (!this::provider.isInitialized || provider.isTestMode() != testMode) {
            // Auth data and test mode are captured only here, so a later credential change keeps
            // the old provider until first use after restart or a test mode switch.
            provider = ParticulateDataProvider(
                CustomerData.toAuthData(application),
                ChuckInterceptor(application),
                testMode
            )
        }
        return provider
    }
}
