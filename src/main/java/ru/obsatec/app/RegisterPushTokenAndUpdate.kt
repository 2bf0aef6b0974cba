package ru.obsatec.app

import android.provider.Settings
import java.util.UUID
import kotlinx.coroutines.flow.update

private suspend fun ObsatecController.registerPushTokenAndUpdate(
    current: ObsatecUiState,
    fcmToken: String,
) {
    // A failure is dropped here: it is not rethrown and the state stays unchanged.
    runCatching {
        // Falls back to a fresh random id when ANDROID_ID is missing.
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: UUID.randomUUID().toString()

        api.registerPushToken(
            serverUrl = current.serverUrl,
            token = current.token,
            fcmToken = fcmToken,
            appVersion = "1.3.54-native",
            deviceId = androidId,
        )
    }.onSuccess { envelope ->
        if (envelope.ok) {
            // Only an accepted token is saved; rejection still sets pushRegistered to false.
            prefs.edit().putString("last_registered_fcm_token", fcmToken).apply()
        }
        _state.update { it.copy(pushRegistered = envelope.ok) }
    }
}
