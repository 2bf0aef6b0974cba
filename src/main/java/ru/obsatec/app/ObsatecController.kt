package ru.obsatec.app

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import livekit.org.webrtc.SurfaceViewRenderer

class ObsatecController(context: Context) {
    private val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate skips a
     * redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = appContext.getSharedPreferences("obsatec_native_android", Context.MODE_PRIVATE)
    private val secrets = SecureSecretStore(appContext)
    private val api = ObsatecApiClient()
    private val realtime = RealtimeClient(api)
    private val callSignaling = CallSignalingClient(api)
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * LinkedHashMap keeps renderers in the order they were added.
     */
    private val remoteVideoRenderers: MutableMap<SurfaceViewRenderer, VideoTrack> = LinkedHashMap()

    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state

    private var reconnectJob: Job? = null
    private var callReconnectJob: Job? = null
    private var busyFinishJob: Job? = null
    private var roomEventsJob: Job? = null
    private var liveKitRoom: Room? = null
    private var voiceRecorder: MediaRecorder? = null
    private var voiceRecordingFile: File? = null

    init {
        // Kotlin runs initializers in declaration order, so this block must stay below every
        // property that restoreSession may touch.
        restoreSession()
    }

    fun close() {
        reconnectJob?.cancel()
        callReconnectJob?.cancel()
        busyFinishJob?.cancel()
        stopVoiceRecording(false)
        realtime.disconnect()
        callSignaling.disconnect()
        resetCommunicationAudio()
        // Launched in scope, which close never cancels, so room teardown can still run after close
        // returns.
        scope.launch { resetLiveKitRoom() }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    fun showError(message: String) = _state.update { it.copy(error = message) }

    /**
     * Cleared only when the id matches, so a clear for an older call leaves a newer pending accept
     * in place.
     */
    fun clearPendingNotificationCallAccept(callId: String) = _state.update {
        if (it.pendingNotificationAcceptCallId == callId) it.copy(pendingNotificationAcceptCallId = null) else it
    }

    fun setServerDraft(value: String) = _state.update { it.copy(serverUrl = value) }

    fun setMessageDraft(value: String) = _state.update { it.copy(messageDraft = value) }

    fun startReply(messageId: String) = _state.update { it.copy(replyToMessageId = messageId) }

    fun cancelReply() = _state.update { it.copy(replyToMessageId = null) }

    fun toggleComposeConfidential() = _state.update { it.copy(composingConfidential = !it.composingConfidential) }

    fun cycleComposeSchedule() = _state.update { it.copy(composingScheduledAt = nextSchedulePoint(it.composingScheduledAt)) }

    fun connectToServer(rawServerUrl: String) {
        val normalized = ObsatecApiClient.normalizeServerUrl(rawServerUrl)
        // A null result means the address was rejected, and the error asks for an HTTPS address.
        if (normalized == null) {
            _state.update { it.copy(error = "Укажите HTTPS-адрес сервера, например https://server.example") }
            return
        }

        scope.launch {
            setLoading(true)
            runCatching {
                val health = api.health(normalized)
                // A failed check throws, which runCatching turns into the error message below.
                check(health.ok) { "Сервер ответил некорректно." }
                // The address is saved only after the health check passes.
                prefs.edit().putString(KEY_SERVER_URL, normalized).apply()
                // A new server invalidates any stored session.
                secrets.remove(KEY_TOKEN)
                _state.update {
                    it.copy(
                        serverUrl = normalized,
                        phase = AppPhase.Login,
                        pendingLoginId = null,
                        loginDraft = "",
                        error = null,
                    )
                }
            }.onFailure { error ->
                _state.update { state -> state.copy(error = readableMessage(error, "Не удалось подключиться к серверу.")) }
            }
            // Runs after both success and failure, because runCatching keeps the failure from
            // escaping.
            setLoading(false)
        }
    }

    fun changeServer() {
        // Connections are closed before the session token is removed.
        disconnectRealtimeAndCalls()
        secrets.remove(KEY_TOKEN); prefs.edit()
            .remove(KEY_USER_ID)
            .apply()
        // Start over from a fresh state, keeping only the server address and the user's orderings.
        _state.update {
            ObsatecUiState(
                serverUrl = it.serverUrl,
                phase = AppPhase.Server,
                chatPinOrder = it.chatPinOrder,
                moreSectionOrder = it.moreSectionOrder,
            )
        }
    }

    companion object {
        /**
         * 2500 ms is 2.5 seconds.
         */
        private const val BUSY_SIGNAL_GRACE_MS = 2500L
        private const val KEY_CHAT_PIN_ORDER = "chat_pin_order"
        private const val KEY_LAST_REGISTERED_FCM_TOKEN = "last_registered_fcm_token"
        private const val KEY_MORE_SECTION_ORDER = "more_section_order"
        private const val KEY_PENDING_NOTIFICATION_ACTION = "pending_notification_action"
        private const val KEY_PENDING_NOTIFICATION_PAYLOAD = "pending_notification_payload"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_TOKEN = "session_token"
        private const val KEY_USER_ID = "user_id"
    }

}
