// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the token is a per-install id kept in the app's preferences.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** The install's registration token; created on first use. */
    val token: Task<String>
        get() = Task.of {
            synchronized(this) {
                val context = application()
                    ?: return@synchronized memoryToken ?: newToken().also { memoryToken = it }
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.getString(KEY_TOKEN, null) ?: newToken().also { prefs.edit().putString(KEY_TOKEN, it).apply() }
            }
        }

    private var memoryToken: String? = null

    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "") + ":APA91b-obsatec-standin"

    // Firebase learns the context from its init provider; the stand-in asks the process for its Application.
    private fun application(): Application? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    }.getOrNull()

    companion object {
        private const val PREFS_NAME = "com.google.firebase.messaging"
        private const val KEY_TOKEN = "fcm_token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
