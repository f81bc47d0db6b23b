/*
 * Runs a two-step fetch of particulate data for a screen: first a login request, then, if login
 * returns a non-null result, an update-coins request. Both results reach observers through one
 * MediatorLiveData. Each request replaces the mediator's only source. A new cycle starts only
 * after a failure or once two minutes have passed since the last update; otherwise the completion
 * callback runs at once. The inner error handler retries the current request up to a limit, or
 * else reports the failure and marks the state failed.
 */
package de.fenvonia.callabike.particulate.ui

import android.app.Application
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import de.fenvonia.callabike.R
import de.fenvonia.callabike.particulate.backend.ParticulateProviderFactory
import de.galrofen.particulate.model.ParticulateResponse
import de.galrofen.particulate.service.error.ParticulateException
import de.galrofen.particulate.service.error.RetrofitErrorHandler

class ParticulateFragmentViewModel(application: Application) :
    AndroidViewModel(application) {
    private val UPDATE_INTERVAL = 2 * 60 * 1000L
    private val MAX_RETRIES = 5
    private val provider = ParticulateProviderFactory.getProviderInstance(application)
    private val liveResponse = MediatorLiveData<ParticulateResponse?>()
    private var lastResponse: LiveData<ParticulateResponse?>? = null
    /**
     * Starting one interval in the past makes the age check pass on the first observation, on top
     * of hasFailed starting true.
     */
    private var lastUpdate: Long = -UPDATE_INTERVAL
    private var hasFailed = true
    private var onComplete: (() -> (Unit))? = null
    private var onError: ErrorHandler = ErrorHandler()

    fun observeResponse(
        lifecycleOwner: LifecycleOwner, responseObserver: Observer<ParticulateResponse?>,
        onComplete: () -> Unit
    ) {
        this.onComplete = onComplete
        liveResponse.observe(lifecycleOwner, responseObserver)
        // Example: if the last update was three minutes ago, 180000 > 120000, so a new cycle
        // starts from login.
        if (hasFailed || System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL) {
            // Resetting the count means retries used in an earlier cycle do not shrink this
            // cycle's limit.
            onError.retryCount = 0
            onError.requestType = RequestType.LOGIN
            updateResponse(provider.login(onError), this::responseLogin)
        } else {
            if (this.onComplete != null) this.onComplete!!()
        }
    }

    fun removeCompletion() {
        this.onComplete = null
    }

    val link: String
        get() = provider.link


    private fun updateResponse(
        newResponse: LiveData<ParticulateResponse?>,
        changeListener: (ParticulateResponse?) -> Unit
    ) {
        // Dropping the old source stops a late result from an earlier request from still reaching
        // observers.
        if (lastResponse != null) liveResponse.removeSource(lastResponse!!)
        lastResponse = newResponse
        liveResponse.addSource(newResponse) { changeListener(it) }
    }

    internal fun responseLogin(response: ParticulateResponse?) {
        liveResponse.value = response
        // A null login result ends the chain here, and the completion callback is not called.
        if (response != null) {
            onError.requestType = RequestType.UPDATE
            updateResponse(provider.updateCoins(onError), this::responseUpdateCoins)
        }
    }

    internal fun responseUpdateCoins(response: ParticulateResponse?) {
        liveResponse.value = response
        hasFailed = false
        if (onComplete != null) onComplete!!()
        // Only the update-coins step records the time and clears hasFailed, even when its response
        // is null.
        lastUpdate = System.currentTimeMillis()
    }

    internal enum class RequestType {
        LOGIN,
        UPDATE
    }

    internal inner class ErrorHandler : RetrofitErrorHandler {
        lateinit var requestType: RequestType
        var retryCount = 0

        override fun handle(throwable: Throwable?) {
            if (throwable is ParticulateException) {

                // The count is incremented before the check, so with a limit of 5 at most four
                // retries run; the fifth matching error is reported instead.
                when (throwable.reason) {
                    "NOT VALID" -> if (++retryCount < MAX_RETRIES) {
                        provider.refreshAuthKey()
                        retryLastRequest()
                        return
                    }

                    "NO USER CREATED" -> if (++retryCount < MAX_RETRIES) {
                        retryLastRequest()
                        return
                    }

                    else -> {}
                }
            }
            Log.e("Particulate", throwable?.toString())
            Toast.makeText(getApplication(), R.string.error_request, Toast.LENGTH_LONG).show()
            // Setting this makes the next observeResponse call restart the cycle from login.
            hasFailed = true
            if (onComplete != null) onComplete!!()
        }

        private fun retryLastRequest() {
            // requestType is lateinit; observeResponse sets it before the first request.
            when (requestType) {
                RequestType.LOGIN -> updateResponse(provider.login(onError), this@ParticulateFragmentViewModel::responseLogin)
                RequestType.UPDATE -> updateResponse(provider.updateCoins(onError), this@ParticulateFragmentViewModel::responseUpdateCoins
                )
            }
        }
    }
}
