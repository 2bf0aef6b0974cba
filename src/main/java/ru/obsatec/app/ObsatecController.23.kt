package ru.obsatec.app

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import com.google.firebase.messaging.FirebaseMessaging
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.SurfaceViewRenderer

class ObsatecController(application: Application) {
    private var liveKitRoom: Room? = null
    private var roomEventsJob: Job? = null
    private val appContext = application.applicationContext
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val prefs = appContext.getSharedPreferences("obsatec_native", Context.MODE_PRIVATE)
    private val secrets = SecureSecretStore(appContext)
    private val api = ObsatecApiClient()
    private val remoteVideoRenderers = mutableMapOf<SurfaceViewRenderer, VideoTrack>()

    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state

    private suspend fun resetLiveKitRoom() {
        remoteVideoRenderers.entries.forEach { (renderer, track) ->
            track.removeRenderer(renderer)
        }
        remoteVideoRenderers.clear()
        roomEventsJob?.cancel()
        roomEventsJob = null
        liveKitRoom?.disconnect()
        liveKitRoom?.release()
        liveKitRoom = null
    }

    private fun applySnapshot(snapshot: AppSnapshotDto) {
        _state.update { current ->
            // Keep the selection only while the channel is still part of the snapshot.
            val selectedChannelId = current.selectedChannelId?.takeIf { selected ->
                snapshot.channels.any { it.id == selected }
            }
            val reconciledPinned = reconcileChatPinOrder(current.chatPinOrder, snapshot.channels, current.currentUserId)
            if (reconciledPinned != current.chatPinOrder) {
                saveChatPinOrder(reconciledPinned)
            }
            current.copy(
                snapshot = snapshot,
                selectedChannelId = selectedChannelId,
                chatPinOrder = reconciledPinned,
            )
        }
    }

    private fun mailPasswordKey(serverUrl: String, userId: String): String {
        return "mail_password_${serverUrl.trim().lowercase().hashCode()}_${userId.trim()}"
    }

    private fun hasStoredMailPassword(serverUrl: String, userId: String): Boolean {
        return secrets.getString(mailPasswordKey(serverUrl, userId)).isNotBlank()
    }

    private fun resolveMailPassword(state: ObsatecUiState, password: String): String {
        val userId = state.currentUserId ?: return password.trim()
        return password.trim().ifBlank { secrets.getString(mailPasswordKey(state.serverUrl, userId)) }
    }

    private fun mergeMailMessages(current: List<MailMessageDto>, incoming: List<MailMessageDto>): List<MailMessageDto> {
        val merged = LinkedHashMap<String, MailMessageDto>()
        (current + incoming).filter { it.id.isNotBlank() }.forEach { merged[it.id] = it }
        return merged.values.sortedByDescending { it.date }.take(200)
    }

    private fun markRead(channelId: String) {
        val value = _state.value
        if (value.serverUrl.isBlank() || value.token.isBlank()) return
        scope.launch {
            runCatching { api.markRead(value.serverUrl, value.token, channelId) }
        }
    }

    private fun registerPushToken() {
        val value = _state.value
        if (value.serverUrl.isBlank() || value.token.isBlank()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { firebaseToken ->
            if (firebaseToken.isNullOrBlank()) return@addOnSuccessListener
            scope.launch {
                runCatching { api.registerPushToken(value.serverUrl, value.token, firebaseToken) }
            }
        }
    }

    private suspend fun registerCurrentPushTokenBlocking(serverUrl: String, token: String): PushRegisterEnvelope =
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { firebaseToken ->
                    scope.launch {
                        runCatching { api.registerPushToken(serverUrl, token, firebaseToken) }
                            .onSuccess { cont.resume(it) }
                            .onFailure { cont.resumeWithException(it) }
                    }
                }
                .addOnFailureListener { error -> cont.resumeWithException(error) }
        }

    private fun unregisterPushToken(serverUrl: String, token: String) {
        if (serverUrl.isBlank() || token.isBlank()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { firebaseToken ->
            if (firebaseToken.isNullOrBlank()) return@addOnSuccessListener
            scope.launch {
                runCatching { api.unregisterPushToken(serverUrl, token, firebaseToken) }
            }
        }
    }

    private fun copyUriToCache(uri: Uri): File {
        // Replace characters that are unsafe in a cache file name.
        val name = queryDisplayName(uri).ifBlank { "attachment-${System.currentTimeMillis()}" }
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
        val output = File(appContext.cacheDir, "upload-${System.currentTimeMillis()}-$name")
        appContext.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "Не удалось открыть файл." }
            output.outputStream().use { stream -> input.copyTo(stream) }
        }
        return output
    }

    private fun queryDisplayName(uri: Uri): String {
        var cursor: Cursor? = null
        return try {
            cursor = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            if (cursor != null && cursor.moveToFirst()) cursor.getString(0).orEmpty() else uri.lastPathSegment.orEmpty()
        } catch (e: Exception) {
            uri.lastPathSegment.orEmpty()
        } finally {
            cursor?.close()
        }
    }

    private fun resolveAttachmentUrl(serverUrl: String, value: String): String {
        val clean = value.trim()
        return if (clean.startsWith("http://", ignoreCase = true) || clean.startsWith("https://", ignoreCase = true)) {
            clean
        } else {
            "${serverUrl.trimEnd('/')}/${clean.trimStart('/')}"
        }
    }

    private fun saveSession(serverUrl: String, token: String, userId: String) {
        check(secrets.putString("session_token", token)) {
            "Android Keystore не сохранил session token."
        }
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("user_id", userId)
            .apply()
    }

    private fun loadChatPinOrder(): List<String> {
        return prefs
            .getString("chat_pin_order", "")
            .orEmpty()
            .split("|")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun saveChatPinOrder(value: List<String>) {
        prefs.edit()
            .putString("chat_pin_order", value.distinct().joinToString("|"))
            .apply()
    }

    private fun loadMoreSectionOrder(): List<String> {
        return reconcileMoreSectionOrder(
            prefs
                .getString("more_section_order", "")
                .orEmpty()
                .split("|")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
        )
    }

    private fun saveMoreSectionOrder(value: List<String>) {
        prefs.edit()
            .putString("more_section_order", reconcileMoreSectionOrder(value).joinToString("|"))
            .apply()
    }

    private fun setLoading(value: Boolean) {
        _state.update { it.copy(loading = value) }
    }

    companion object
}
