package de.fenvonia.callabike.particulate.backend

import android.app.Application

import com.readystatesoftware.chuck.ChuckInterceptor

import de.fenvonia.callabike.apiclient.data.CustomerData
import de.fenvonia.callabike.apiclient.lib.AppMode
import de.galrofen.particulate.service.ParticulateDataProvider
import de.galrofen.particulate.service.ParticulateProvider

object ParticulateProviderFactory {
    private lateinit var provider: ParticulateProvider
    private var lastCredentials: List<String?>? = null

    fun getProviderInstance(application: Application): ParticulateProvider {
        val testMode = AppMode.isTestMode()
        val customer = CustomerData.getCurrent()
        val credentials = listOf(customer.customerNumber, customer.phoneNumber, customer.password)
        // recreate the provider whenever the app mode or the customer's credentials changed
        if (!this::provider.isInitialized || provider.isTestMode() != testMode || credentials != lastCredentials) {
            // Auth data and test mode are captured here, and the provider is rebuilt when either changes.
            provider = ParticulateDataProvider(
                CustomerData.toAuthData(application),
                ChuckInterceptor(application),
                testMode
            )
            lastCredentials = credentials
        }
        return provider
    }
}
