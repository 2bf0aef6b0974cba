package ru.obsatec.app

import android.provider.Settings
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private class FcmTokenHandler(
    private val continuation: CancellableContinuation<PushRegisterEnvelope?>,
    private val controller: ObsatecController,
    private val serverUrl: String,
    private val token: String,
) : (String?) -> Unit {
    override fun invoke(fcmToken: String?) {
        // A blank or missing token resumes with null instead of failing.
        if (fcmToken.isNullOrBlank()) {
            continuation.resume(null, null)
            return
        }

        controller.scope.launch {
            runCatching {
                // Without ANDROID_ID a new random UUID is sent on each call.
                val androidId = Settings.Secure.getString(
                    controller.appContext.contentResolver,
                    Settings.Secure.ANDROID_ID,
                ) ?: UUID.randomUUID().toString()

                controller.api.registerPushToken(
                    serverUrl = serverUrl,
                    token = token,
                    fcmToken = fcmToken,
                    appVersion = "1.3.54-native",
                    deviceId = androidId,
                )
            }.onSuccess { envelope ->
                if (envelope.ok) {
                    // The token is remembered only when the server accepted it.
                    controller.prefs.edit().putString("last_registered_fcm_token", fcmToken).apply()
                }
                controller._state.update { it.copy(pushRegistered = envelope.ok) }
                // Resumed after the state update, so the awaiting caller sees pushRegistered.
                continuation.resume(envelope, null)
            }.onFailure { error ->
                continuation.cancel(error)
            }
        }
    }
}
