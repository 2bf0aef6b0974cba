package ru.obsatec.app

suspend fun ObsatecController.unregisterPushToken(serverUrl: String, token: String, fcmToken: String) {
    // Failures are dropped silently; the stored token key is removed only after a successful
    // delete.
    runCatching { api.deletePushToken(serverUrl, token, fcmToken) }
        .onSuccess {
            prefs.edit().remove("last_registered_fcm_token").apply()
        }
}
