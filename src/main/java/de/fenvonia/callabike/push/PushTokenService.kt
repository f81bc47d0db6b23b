/*
 * Receives Firebase push callbacks and hands them to Koin-injected collaborators on a background
 * coroutine scope. A new token goes to PushRepository.updatePushToken, and an incoming message is
 * passed with its optional "id" to NotificationHandler, keyed by the "event" entry of its data. A
 * message with a null or blank event is only logged.
 */
package de.fenvonia.callabike.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import timber.log.Timber

class PushTokenService : FirebaseMessagingService() {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later tokens and
     * messages still run.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    private val pushRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        inject<PushRepository>().value
    }

    private val deviceRegistry by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        inject<DeviceRegistry>().value
    }

    private val notificationHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        inject<NotificationHandler>().value
    }

    override fun onNewToken(newPushToken: String) {
        // Logs just the first five characters of the token.
        Timber.d("onNewToken(${newPushToken.take(5)})")
        scope.launch {
            pushRepository.updatePushToken(newPushToken)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val event = message.data["event"]
        Timber.d("onMessageReceived() - event: $event")

        val id = message.data["id"]
        if (!event.isNullOrBlank()) {
            scope.launch {
                notificationHandler.handle(event, id, message)
            }
        } else {
            Timber.wtf("No event detected!")
        }
    }
}
