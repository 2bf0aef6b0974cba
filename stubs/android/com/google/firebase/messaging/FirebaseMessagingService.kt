// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that turns MESSAGING_EVENT / NEW_TOKEN intents into callbacks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> {
                val extras = intent.extras
                // Every extra becomes message data here, unlike FCM, whose RemoteMessage data
                // leaves out reserved keys such as from.
                val data = extras?.keySet().orEmpty()
                    .mapNotNull { key -> extras?.get(key)?.let { key to it.toString() } }
                    .toMap()
                onMessageReceived(RemoteMessage(data))
            }
            ACTION_NEW_TOKEN -> intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
