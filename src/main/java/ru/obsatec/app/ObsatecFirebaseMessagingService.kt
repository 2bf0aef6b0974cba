/*
 * Turns Firebase Cloud Messaging traffic into app behavior. Each incoming message becomes a system
 * notification, and each new token is saved and, when a stored session exists, registered with the
 * server in the background. Messages pass through showNotification, which drops muted chats and
 * picks the call or message channel. It then builds a click payload with resolveClickPayload and
 * wraps it in activity intents from buildNotificationIntent. Call notifications also store their
 * payload under a preference key. The preference file and keys are shared with other app code,
 * such as the muted-channel set kept by ObsatecController.
 */
package ru.obsatec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class ObsatecFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Only the message's data map is read, so the title, body and routing fields must arrive as
     * data keys.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        showNotification(message.data)
    }

    /**
     * The token is persisted before registration is attempted, so it is kept even when no session
     * is available to register it yet.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_FCM_TOKEN, token)
            .apply()
        registerTokenWithStoredSession(token)
    }

    private fun registerTokenWithStoredSession(fcmToken: String) {
        if (fcmToken.isBlank()) return
        val preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The session token comes from SecureSecretStore, separate from the plain shared
        // preferences that hold the server URL.
        val secretStore = SecureSecretStore(this)
        val serverUrl = preferences.getString(KEY_SERVER_URL, "").orEmpty()
        val sessionToken = secretStore.getString(KEY_SESSION_TOKEN)
        // Returns without a network call when the server URL or session token is blank, leaving
        // the previous registration flags untouched.
        if (serverUrl.isBlank() || sessionToken.isBlank()) return
        // The scope is fresh and not tied to the service's lifecycle, so the request can continue
        // after onNewToken returns; nothing here cancels it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            // Any exception from the device id lookup or the request is caught and dropped; only
            // success is handled, so a failed request changes no stored flags.
            runCatching {
                // Falls back to a random UUID when ANDROID_ID is null, which gives a different
                // device id on each such call.
                val deviceId = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: UUID.randomUUID().toString()
                // On a completed request, response.ok sets the flags: true records this token as
                // the last registered one, and false stores an empty string instead.
                ObsatecApiClient().registerPushToken(
                    serverUrl,
                    sessionToken,
                    fcmToken,
                    "1.3.54-native",
                    deviceId
                )
            }.onSuccess { response ->
                preferences.edit()
                    .putBoolean(KEY_PUSH_REGISTERED_FROM_SERVICE, response.ok)
                    .putString(KEY_LAST_REGISTERED_FCM_TOKEN, if (response.ok) fcmToken else "")
                    .apply()
            }
        }
    }

    private fun showNotification(data: Map<String, String>) {
        val kind = data["kind"].orEmpty()
        val tag = data["tag"].orEmpty()
        // A message counts as a call when kind is "call" or the tag starts with "incoming-call-";
        // calls skip the muted-chat check below and use the call channel.
        val isCallNotification = kind == "call" || tag.startsWith("incoming-call-")
        // Chats muted in the chat list (ObsatecController.toggleChannelNotifications) post no message notifications.
        if (!isCallNotification && data["channelId"] in getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getStringSet(ObsatecController.KEY_MUTED_CHANNELS, emptySet()).orEmpty()) return
        // Channels are created on every notification; creating an existing channel keeps the
        // user's importance choice and only refreshes its name and description.
        ensureChannels()
        // A missing or blank title shows "Obsatec", and a missing or blank body shows empty text.
        val title = data["title"]?.ifBlank { null } ?: "Obsatec"
        val body = data["body"]?.ifBlank { null } ?: ""
        // Computed once, because it feeds the tap intent, both call actions and the
        // pending-payload preference.
        val clickPayload = resolveClickPayload(data)
        // Keep the call payload so the app can pick it up even if the notification is not tapped
        if (isCallNotification && clickPayload.isNotBlank()) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_NOTIFICATION_PAYLOAD, clickPayload)
                .apply()
        }
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The same tag gives the same id, so a later notification with that tag replaces the
        // earlier one; without a tag the current time string is hashed instead. The value is also
        // the tap intent's request code, and the call actions use +1 and +2, so the three
        // PendingIntents stay distinct and FLAG_UPDATE_CURRENT never overwrites one with another's
        // extras.
        val baseRequestCode = (data["tag"] ?: System.currentTimeMillis().toString()).hashCode()
        val mainIntent = buildNotificationIntent(clickPayload, baseRequestCode, pendingIntentFlags)
        val builder = Notification.Builder(this, if (isCallNotification) CALL_CHANNEL_ID else MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.obsatec_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(mainIntent)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
        // Call notifications cannot be swiped away, show fully on the lock screen and fire the
        // full-screen intent with the tap payload. Their two actions reuse that payload and add
        // "decline" or "accept" as the action extra.
        if (isCallNotification) {
            builder
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setFullScreenIntent(mainIntent, true)
                .addAction(
                    Notification.Action.Builder(
                        R.drawable.obsatec_icon,
                        "Отклонить",
                        buildNotificationIntent(clickPayload, baseRequestCode + 1, pendingIntentFlags, "decline")
                    ).build()
                )
                .addAction(
                    Notification.Action.Builder(
                        R.drawable.obsatec_icon,
                        "Ответить",
                        buildNotificationIntent(clickPayload, baseRequestCode + 2, pendingIntentFlags, "accept")
                    ).build()
                )
        }
        // If no NotificationManager is available, nothing is posted and no error is raised.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(baseRequestCode, builder.build())
    }

    /**
     * An explicit clickPayload, trimmed, wins. Otherwise a JSON object is built from the listed
     * keys that have non-blank values, all stored as strings. Example: {kind: "message",
     * channelId: "c1", title: "Hi"} yields {"kind":"message","channelId":"c1"}, because title is
     * not a listed key.
     */
    private fun resolveClickPayload(data: Map<String, String>): String {
        val direct = data["clickPayload"].orEmpty().trim()
        if (direct.isNotBlank()) return direct
        val keys = listOf("kind", "channelId", "messageId", "callId", "fromUserId", "callerUserId", "toUserId", "type", "timestamp")
        val hasSignal = keys.any { !data[it].isNullOrBlank() }
        // With no listed key set, the payload is empty, which also skips storing a pending call
        // payload.
        if (!hasSignal) return ""
        val jsonObject = JSONObject()
        keys.forEach { key ->
            val value = data[key].orEmpty()
            if (value.isNotBlank()) {
                jsonObject.put(key, value)
            }
        }
        return jsonObject.toString()
    }

    private fun buildNotificationIntent(
        clickPayload: String,
        requestCode: Int,
        flags: Int,
        action: String = ""
    ): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP delivers the tap to an already running MainActivity instead of
        // stacking a new copy; the payload and the optional action travel as extras.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("obsatec_notification_payload", clickPayload)
            if (action.isNotBlank()) {
                putExtra("obsatec_notification_action", action)
            }
        }
        return PendingIntent.getActivity(this, requestCode, intent, flags)
    }

    private fun ensureChannels() {
        // Both channels use IMPORTANCE_HIGH, so messages and calls get the same high importance by
        // default.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val messageChannel = NotificationChannel(
            MESSAGE_CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_description)
        }
        manager.createNotificationChannel(messageChannel)
        val callChannel = NotificationChannel(
            CALL_CHANNEL_ID,
            getString(R.string.notification_call_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_call_channel_description)
        }
        manager.createNotificationChannel(callChannel)
    }

    companion object {
        /**
         * The file name and keys must match those used by other app code; the server URL and
         * session token are read here but never written by this class.
         */
        private const val PREFS_NAME = "obsatec_native_android"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_LAST_FCM_TOKEN = "last_fcm_token"
        private const val KEY_PUSH_REGISTERED_FROM_SERVICE = "push_registered_from_service"
        private const val KEY_LAST_REGISTERED_FCM_TOKEN = "last_registered_fcm_token"
        private const val KEY_PENDING_NOTIFICATION_PAYLOAD = "pending_notification_payload"
        private const val MESSAGE_CHANNEL_ID = "obsatec_messages"
        private const val CALL_CHANNEL_ID = "obsatec_calls"
    }
}
