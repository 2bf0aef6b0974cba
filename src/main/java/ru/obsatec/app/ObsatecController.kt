/*
 * Holds the client's whole UI state in one StateFlow and handles the user actions and server
 * pushes that change it. Most public methods check the current state, launch a coroutine on the
 * main-thread scope that calls the API client, and fold the result back in with update; failures
 * become the text in the error field. The constructor restores a saved session (server address in
 * shared preferences, token in the secret store). A successful login or restore then opens the
 * realtime and call-signaling sockets, registers the push token and replays any notification
 * parked before sign-in. Direct calls and conferences share one LiveKit room slot, one renderer
 * map and the speakerphone setting, so each new connection resets the previous room first.
 * Top-level helpers after the class build the chat list, reconcile saved orderings and parse tags,
 * poll options, notes and notification payloads.
 */
package ru.obsatec.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.messaging.FirebaseMessaging
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Secret-store key of the session token. It has the same text as KEY_TOKEN and as the literal used
 * by saveSession and restoreSession, so every one of these paths reads and writes one entry.
 */
private const val SESSION_TOKEN_KEY = "session_token"

/**
 * Preference key where handleNotificationPayload parks a payload that arrives before the workspace
 * is ready; consumePendingNotificationPayload reads and removes it. Its text matches the private
 * KEY_PENDING_NOTIFICATION_PAYLOAD.
 */
const val PREF_PENDING_NOTIFICATION_PAYLOAD = "pending_notification_payload"

/**
 * Companion key to the parked payload, holding the trimmed, lowercased notification action
 * ("accept", "decline" or empty). It is written and removed together with the payload.
 */
const val PREF_PENDING_NOTIFICATION_ACTION = "pending_notification_action"

/**
 * Takes any Context but keeps only its application context, so the controller does not hold an
 * activity. close() stops the sockets, voice recording, audio mode and LiveKit room.
 */
class ObsatecController(context: Context) {
    /**
     * Used for preferences, the content resolver, the cache directory and starting viewer
     * activities. Starting an activity from this context needs FLAG_ACTIVITY_NEW_TASK, which
     * openAttachment sets.
     */
    private val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling its siblings. Main.immediate
     * runs a launched block at once when the caller is already on the main thread, so state
     * updates and LiveKit calls stay on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Private preference file for the server address, user id, chat pin order, section order,
     * muted channels, parked notifications and the last registered push token.
     */
    private val prefs = appContext.getSharedPreferences("obsatec_native_android", Context.MODE_PRIVATE)
    /**
     * Keystore-backed store for the session token and per-server, per-user mail passwords;
     * putString reports success as a Boolean, which callers check.
     */
    private val secrets = SecureSecretStore(appContext)
    /**
     * Single HTTP client shared by the controller and by the two socket clients below.
     */
    private val api = ObsatecApiClient()
    /**
     * Realtime event socket. connectRealtime connects it, and its onClosed callback drives
     * scheduleRealtimeReconnect.
     */
    private val realtime = RealtimeClient(api)
    /**
     * Socket for call invites, accepts, declines, busy and hangup signals. Its events reach
     * handleCallSignal through dispatchCallSignal.
     */
    private val callSignaling = CallSignalingClient(api)
    /**
     * Used to switch to communication mode and toggle speakerphone during calls and conferences.
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Maps each on-screen renderer to the track drawing into it. The previous track is needed to
     * detach a renderer before it is moved to another track. resetLiveKitRoom empties it, so no
     * renderer stays on a track from an old room.
     */
    private val remoteVideoRenderers: MutableMap<SurfaceViewRenderer, VideoTrack> = LinkedHashMap()

    /**
     * The one mutable state. Writers use update, which re-runs its lambda on a concurrent change,
     * so side effects placed inside a lambda can run more than once.
     */
    private val _state = MutableStateFlow(ObsatecUiState())
    /**
     * Read-only view of the state, for the UI to collect.
     */
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    /**
     * Pending realtime reconnect. scheduleRealtimeReconnect starts no second job while this one is
     * still active.
     */
    private var reconnectJob: Job? = null
    /**
     * Pending call-signaling reconnect, guarded the same way as reconnectJob.
     */
    private var callReconnectJob: Job? = null
    /**
     * Delayed finishCall for an outgoing call that got a busy signal. It is cancelled when the
     * peer accepts, a new call starts or any call finishes.
     */
    private var busyFinishJob: Job? = null
    /**
     * Coroutine collecting the current LiveKit room's events. resetLiveKitRoom cancels it before
     * disconnecting the room.
     */
    private var roomEventsJob: Job? = null
    /**
     * The single LiveKit room, shared by direct calls and conferences. It is assigned before
     * connect, so toggles and renderers can reach it while connecting.
     */
    private var liveKitRoom: Room? = null
    /**
     * Set together with voiceRecordingFile only after recording has started. stopVoiceRecording
     * clears both before stopping, so a repeated stop returns early.
     */
    private var voiceRecorder: MediaRecorder? = null
    /**
     * Cache file the current voice message is written to. It is deleted when the recording is
     * discarded, fails, or has been uploaded.
     */
    private var voiceRecordingFile: File? = null
    // Set by close(): socket close callbacks that arrive afterwards schedule no reconnect.
    private var closed = false

    /**
     * Runs restoreSession from the constructor, so creating the controller reads preferences at
     * once and may launch a session check.
     */
    init {
        restoreSession()
    }

    /**
     * Shuts the controller's connections down. The coroutine scope is left as it is, so launched
     * work such as the room reset can still run.
     */
    fun close() {
        // Set first, so the socket close callbacks fired by the disconnects below find it and
        // schedule nothing.
        closed = true
        reconnectJob?.cancel()
        callReconnectJob?.cancel()
        busyFinishJob?.cancel()
        // false discards any voice message being recorded and deletes its file, with no upload.
        stopVoiceRecording(false)
        realtime.disconnect()
        callSignaling.disconnect()
        resetCommunicationAudio()
        // resetLiveKitRoom is a suspend function, so it runs in a launched coroutine instead of
        // inline.
        scope.launch { resetLiveKitRoom() }
    }

    /**
     * Also clears notice texts, since this class puts success messages in the error field as well.
     */
    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * Used for plain notices too, for example by openChannelInfo.
     */
    fun showError(message: String) = _state.update { it.copy(error = message) }

    /**
     * Clears the flag only when it still names the given call, so finishing with an older call
     * leaves a newer pending accept in place.
     */
    fun clearPendingNotificationCallAccept(callId: String) = _state.update {
        if (it.pendingNotificationAcceptCallId == callId) it.copy(pendingNotificationAcceptCallId = null) else it
    }

    /**
     * Only edits the draft address; connectToServer validates and stores it.
     */
    fun setServerDraft(value: String) = _state.update { it.copy(serverUrl = value) }

    fun setMessageDraft(value: String) = _state.update { it.copy(messageDraft = value) }

    fun clearMessageDraft() = setMessageDraft("")

    fun startReply(messageId: String) = _state.update { it.copy(replyingToMessageId = messageId) }

    fun cancelReply() = _state.update { it.copy(replyingToMessageId = null) }

    /**
     * Flips the confidential option used by the next send; the send methods reset it to false on
     * success.
     */
    fun toggleComposeConfidential() = _state.update { it.copy(composingConfidential = !it.composingConfidential) }

    /**
     * Steps the schedule through nextSchedulePoint: unset, then in one hour, then tomorrow at
     * 09:00, then unset again.
     */
    fun cycleComposeSchedule() = _state.update { it.copy(composingScheduledAt = nextSchedulePoint(it.composingScheduledAt)) }

    /**
     * Checks the address with a health request before saving it. A reachable server moves the app
     * to the login screen and drops any stored session token.
     */
    fun connectToServer(rawServerUrl: String) {
        // Trims and checks the raw input; the shape of the returned address is decided by the API
        // client.
        val normalized = ObsatecApiClient.normalizeServerUrl(rawServerUrl)
        // A null result means the address was rejected, and the error asks for an HTTP(S) address.
        if (normalized == null) {
            _state.update { it.copy(error = "Укажите HTTP(S)-адрес сервера, например https://server.example") }
            return
        }

        // Runs the health check off the caller; errors from the request and from the check below
        // both reach onFailure.
        scope.launch {
            setLoading(true)
            runCatching {
                val health = api.health(normalized)
                // check throws IllegalStateException with this text, and readableMessage shows it
                // as is, because that type hits the generic branch.
                check(health.ok) { "Сервер ответил некорректно." }
                // The address is persisted only after the server answered with ok.
                prefs.edit().putString(KEY_SERVER_URL, normalized).apply()
                // A new server invalidates any stored session.
                secrets.remove(KEY_TOKEN)
                // Session fields are not cleared here; the token in state is replaced at the next
                // login.
                _state.update {
                    it.copy(
                        serverUrl = normalized,
                        phase = AppPhase.Login,
                        error = null,
                    )
                }
            }.onFailure { error ->
                _state.update { state -> state.copy(error = readableMessage(error, "Не удалось подключиться к серверу.")) }
            }
            // Runs after runCatching on success and failure alike, so the spinner cannot stay on.
            setLoading(false)
        }
    }

    /**
     * Returns to the server screen. The saved server address stays in preferences, so a restart
     * before a new server is confirmed opens the login screen for the old one.
     */
    fun changeServer() {
        // Closes both sockets, cancels reconnect and busy timers and resets the conference and the
        // LiveKit room.
        disconnectRealtimeAndCalls()
        // The session token and the user id are dropped; mail passwords stay in the secret store
        // under their per-server keys.
        secrets.remove(KEY_TOKEN); prefs.edit()
            .remove(KEY_USER_ID)
            .apply()
        // Start over from a fresh state, keeping only the server address and the user's orderings.
        _state.update {
            // The fresh state discards the token, snapshot, call and conference state and every
            // draft.
            ObsatecUiState(
                serverUrl = it.serverUrl,
                phase = AppPhase.Server,
                chatPinOrder = it.chatPinOrder,
                moreSectionOrder = it.moreSectionOrder,
            )
        }
    }

    /**
     * Logs in against the server already in state; both fields must be non-blank, and they are
     * sent untrimmed.
     */
    fun login(email: String, password: String) {
        var currentState = _state.value
        // Read once before launching; a server change while the request runs does not affect it.
        var resolvedUrl = currentState.serverUrl

        // With no server chosen yet, the user is told to pick one and no request is made.
        if (resolvedUrl.isBlank()) {
            _state.update { it.copy(error = "Сначала укажите сервер Obsatec.") }
            return
        }
        if (email.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Введите email и пароль.") }
            return
        }

        // The spinner covers the whole request; errors use the generic login fallback unless the
        // server rejects with 401 or 403.
        scope.launch {
            setLoading(true)
            runCatching {
                val response = api.login(resolvedUrl, email, password)
                // Can throw after a successful response if the Keystore refuses the token;
                // runCatching turns that into the login error.
                applyAuthSession(resolvedUrl, response)
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось войти. Проверьте email и пароль.")) }
            }
            setLoading(false)
        }
    }

    /**
     * Same flow as login, with a name; a successful response signs the user in at once through
     * applyAuthSession.
     */
    fun register(name: String, email: String, password: String) {
        var currentState = _state.value
        var resolvedUrl = currentState.serverUrl

        if (resolvedUrl.isBlank()) {
            _state.update { it.copy(error = "Сначала укажите сервер Obsatec.") }
            return
        }
        if (name.isBlank() || email.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Введите имя, email и пароль.") }
            return
        }

        scope.launch {
            setLoading(true)
            runCatching {
                // The response has the same envelope as a login, so it goes straight into
                // applyAuthSession.
                val response = api.register(resolvedUrl, name, email, password)
                applyAuthSession(resolvedUrl, response)
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось зарегистрироваться.")) }
            }
            setLoading(false)
        }
    }

    /**
     * Asks the server to mail a reset link. The outcome is shown in the error field whether or not
     * it succeeded.
     */
    fun requestPasswordReset(email: String) {
        val serverUrl = _state.value.serverUrl
        if (serverUrl.isBlank()) {
            _state.update { it.copy(error = "Сначала укажите сервер Obsatec.") }
            return
        }
        if (email.isBlank()) {
            _state.update { it.copy(error = "Введите email для восстановления пароля.") }
            return
        }
        scope.launch {
            setLoading(true)
            runCatching {
                // Transport errors go to onFailure; a server-side refusal comes back as
                // response.ok false.
                api.requestPasswordReset(serverUrl, email)
            }
                .onSuccess { response ->
                    val message = if (response.ok) {
                        "Если почта настроена, письмо для восстановления отправлено."
                    } else {
                        // The server's own error text is preferred when it sent one.
                        response.error ?: "Не удалось отправить письмо для восстановления."
                    }
                    // The same field carries both the success notice and the refusal text.
                    _state.update { it.copy(error = message) }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage("Не удалось отправить письмо для восстановления.")) }
                }
            setLoading(false)
        }
    }

    /**
     * Signs out locally and asks the server to drop this device's push token. The server address,
     * pin order and section order stay.
     */
    fun logout() {
        val currentState = _state.value
        // Uses the server and token read before they are cleared below. The request runs later,
        // once the push token is fetched, so the values must be captured here.
        unregisterPushToken(currentState.serverUrl, currentState.token)
        disconnectRealtimeAndCalls()
        secrets.remove(SESSION_TOKEN_KEY)
        // The last registered push token key is removed too, so the next sign-in registers again.
        prefs.edit().remove("user_id").remove("last_registered_fcm_token").apply()
        // The server address and the error message are kept; the session and its workspace data are cleared.
        _state.update {
            // The selected channel and workspace data go; drafts, mail messages and the error text
            // stay in state.
            it.copy(
                token = "",
                currentUserId = null,
                snapshot = AppSnapshotDto(),
                phase = AppPhase.Login,
                selectedChannelId = null,
                call = CallUiState(),
                conference = ConferenceUiState(),
                marketplaceApps = emptyList(),
                mailPasswordStored = false,
            )
        }
    }

    /**
     * Shared ending of login and registration: persist the session, switch to the workspace, then
     * start the background connections.
     */
    private fun applyAuthSession(serverUrl: String, response: AuthEnvelope) {
        // Throws when the token cannot be stored. The state below is then never switched, and the
        // caller reports the failure.
        saveSession(serverUrl, response.token, response.userId)
        _state.update { current ->
            val pinOrder = reconcileChatPinOrder(current.chatPinOrder, response.snapshot.channels, response.userId)
            // Writes the pin order only when reconciling changed it, for example when a pinned
            // channel no longer exists.
            if (pinOrder != current.chatPinOrder) saveChatPinOrder(pinOrder)
            // selectedChannelId is reset, so a new session opens on the chat list.
            current.copy(
                serverUrl = serverUrl,
                token = response.token,
                currentUserId = response.userId,
                snapshot = response.snapshot,
                phase = AppPhase.Workspace,
                selectedChannelId = null,
                chatPinOrder = pinOrder,
                mailPasswordStored = hasStoredMailPassword(serverUrl, response.userId),
                error = null,
            )
        }
        // Runs after the state holds the token and user id, because the connect methods read them
        // from _state.value.
        connectRealtimeAndCalls()
        registerPushToken()
        refreshMarketplaceCatalog()
        consumePendingNotificationPayload()
    }

    /**
     * Reloads the whole snapshot for the current session. It is also called after reconnects,
     * admin saves and notification taps to catch up.
     */
    fun refresh() {
        val current = _state.value
        // Quietly does nothing without a session; no error is shown.
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            try {
                // Uses the server and token read before launching.
                val response = api.bootstrap(current.serverUrl, current.token)
                // Keeps the selected channel and pin order consistent with the new channel list.
                applySnapshot(response.snapshot)
                refreshMarketplaceCatalog()
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось обновить данные.")) }
            }
        }
    }

    /**
     * Loads the marketplace list. A failure only clears the spinner and keeps the previous list,
     * with no error shown.
     */
    fun refreshMarketplaceCatalog() {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            // Raised inside the coroutine, so the flag appears once the request starts.
            _state.update { it.copy(marketplaceLoading = true) }
            try {
                val response = api.getMarketplaceCatalog(current.serverUrl, current.token)
                _state.update { it.copy(marketplaceApps = response.apps, marketplaceLoading = false) }
            } catch (error: Throwable) {
                // The error itself is dropped on purpose by this branch; only the loading flag
                // changes.
                _state.update { it.copy(marketplaceLoading = false) }
            }
        }
    }

    /**
     * Stores a mail password for this server and user in the Keystore-backed store. It is also
     * called after a mail request that used a typed password succeeds.
     */
    fun saveMailPassword(password: String) {
        val snapshot = _state.value
        // Without a signed-in user there is no key to store under, so nothing happens.
        val currentUserId = snapshot.currentUserId ?: return
        val normalized = password.trim()
        if (normalized.isBlank()) {
            _state.update { it.copy(error = "Введите пароль почты или пароль приложения.") }
            return
        }
        // The key combines the server address and user id, so accounts on different servers keep
        // separate passwords.
        val success = secrets.putString(mailPasswordKey(snapshot.serverUrl, currentUserId), normalized)
        if (!success) {
            _state.update { it.copy(error = "Не удалось сохранить пароль в Android Keystore.") }
            return
        }
        _state.update {
            it.copy(
                mailPasswordStored = true,
                mailStatus = "Пароль почты защищён Android Keystore.",
                error = null
            )
        }
    }

    /**
     * Removes the stored mail password for the current server and user and reports it in the mail
     * status line.
     */
    fun clearMailPassword() {
        val snapshot = _state.value
        val currentUserId = snapshot.currentUserId ?: return
        secrets.remove(mailPasswordKey(snapshot.serverUrl, currentUserId))
        _state.update { it.copy(mailPasswordStored = false, mailStatus = "Пароль почты удален с устройства.") }
    }

    /**
     * Checks the mail connection on the server with a typed or stored password. A typed password
     * is saved only after the server accepts it.
     */
    fun testMail(password: String = "", connectorScope: String = "") {
        val current = _state.value
        // A typed password wins; with a blank one the stored password is used, and with neither
        // the blank check below stops.
        val effectivePassword = resolveMailPassword(current, password)
        if (effectivePassword.isBlank()) {
            _state.update { it.copy(error = "Введите пароль почты или пароль приложения.") }
            return
        }
        scope.launch {
            _state.update { it.copy(mailLoading = true, error = null) }
            try {
                // connectorScope is passed through unchanged; an empty string is its default.
                val response = api.testMail(current.serverUrl, current.token, effectivePassword, connectorScope)
                // Saves only when the user typed a password. A stored one used as fallback is not
                // rewritten.
                if (password.isNotBlank()) saveMailPassword(password)
                _state.update {
                    it.copy(
                        mailLoading = false,
                        mailStatus = response.message.ifBlank { "Подключение к почте проверено." }
                    )
                }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        mailLoading = false,
                        error = error.readableMessage("Не удалось проверить почту.")
                    )
                }
            }
        }
    }

    /**
     * Fetches recent mail through the server and merges it into the local list. The status line
     * shows how many messages came back.
     */
    fun syncMail(password: String = "", connectorScope: String = "") {
        val current = _state.value
        val effectivePassword = resolveMailPassword(current, password)
        if (effectivePassword.isBlank()) {
            _state.update { it.copy(error = "Введите пароль почты или пароль приложения.") }
            return
        }
        scope.launch {
            _state.update { it.copy(mailLoading = true, error = null) }
            runCatching {
                // Requests at most 30 messages per sync. The merged local list keeps up to 200.
                api.syncMail(current.serverUrl, current.token, effectivePassword, connectorScope, limit = 30)
            }.onSuccess { envelope ->
                if (password.isNotBlank()) saveMailPassword(password)
                _state.update {
                    it.copy(
                        mailMessages = mergeMailMessages(it.mailMessages, envelope.messages),
                        mailLoading = false,
                        mailStatus = "Синхронизировано писем: ${envelope.messages.size}",
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        mailLoading = false,
                        error = error.readableMessage("Не удалось синхронизировать почту."),
                    )
                }
            }
        }
    }

    /**
     * Sends an email through the server; the sent message is added to the local mail list.
     */
    fun sendMail(to: String, subject: String, text: String, password: String = "", connectorScope: String = "") {
        val current = _state.value
        val effectivePassword = resolveMailPassword(current, password)
        if (effectivePassword.isBlank()) {
            _state.update { it.copy(error = "Введите пароль почты или пароль приложения.") }
            return
        }
        // Recipient and body are required, while the subject may be blank.
        if (to.trim().isBlank() || text.trim().isBlank()) {
            _state.update { it.copy(error = "Укажите получателя и текст письма.") }
            return
        }
        scope.launch {
            _state.update { it.copy(mailLoading = true, error = null) }
            runCatching {
                api.sendMail(current.serverUrl, current.token, effectivePassword, connectorScope, to, subject, text)
            }.onSuccess { envelope ->
                if (password.isNotBlank()) saveMailPassword(password)
                _state.update {
                    it.copy(
                        mailMessages = mergeMailMessages(it.mailMessages, listOf(envelope.message)),
                        mailLoading = false,
                        mailStatus = "Письмо отправлено.",
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        mailLoading = false,
                        error = error.readableMessage("Не удалось отправить письмо."),
                    )
                }
            }
        }
    }

    /**
     * Selects a channel, optionally scrolling to a message, and clears the composer and reply
     * target. It then tells the server the channel was read.
     */
    fun openChannel(channelId: String, messageId: String? = null) {
        _state.update {
            it.copy(
                selectedChannelId = channelId,
                focusedMessageId = messageId?.takeIf(String::isNotBlank),
                messageDraft = "",
                replyingToMessageId = null,
            )
        }
        // Fire-and-forget; markRead ignores failures.
        markRead(channelId)
    }

    /**
     * Clears the scroll target only when it is still the given message, so a newer target set
     * meanwhile survives.
     */
    fun clearFocusedMessage(messageId: String) {
        _state.update { current ->
            if (current.focusedMessageId == messageId) current.copy(focusedMessageId = null) else current
        }
    }

    fun closeChannel() = backToChats()

    /**
     * Leaves the channel and clears the draft and reply target. The confidential and schedule
     * options are kept.
     */
    fun backToChats() {
        _state.update {
            it.copy(
                selectedChannelId = null,
                messageDraft = "",
                replyingToMessageId = null,
            )
        }
    }

    /**
     * Sends the trimmed draft to the selected channel with the current reply, confidential and
     * schedule options. It then clears the composer.
     */
    fun sendMessage() {
        val current = _state.value
        val channelId = current.selectedChannelId ?: return
        val text = current.messageDraft.trim()
        // The sending flag is shared with the sticker, attachment, poll and sticker-upload paths,
        // so a second tap while one is in flight does nothing.
        if (text.isBlank() || current.sending) return
        // The request uses the state captured above. Edits made while it runs, such as a new reply
        // target, do not change it.
        scope.launch {
            _state.update {
                it.copy(
                    sending = true,
                    error = null,
                )
            }
            try {
                // The server returns the stored message, which may differ from what was sent, for
                // example when scheduled.
                val message = api.createMessage(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    channelId = channelId,
                    text = text,
                    replyTo = current.replyingToMessageId,
                    isConfidential = current.composingConfidential,
                    scheduledAt = current.composingScheduledAt,
                )
                // Clear the composer and its reply/confidential/schedule options after a successful send.
                _state.update {
                    // Upsert by id: if a realtime event already added this message, it is replaced
                    // rather than shown twice.
                    it.copy(
                        snapshot = it.snapshot.copy(
                            messages = it.snapshot.messages.upsert(message) { sent -> sent.id },
                        ),
                        messageDraft = "",
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null,
                    )
                }
                // Marks the channel read again so the user's own message does not count as unread.
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось отправить сообщение.")) }
            } finally {
                // finally also runs on failure, so the send buttons come back either way.
                _state.update { it.copy(sending = false) }
            }
        }
    }

    /**
     * Sends a saved sticker as a message of type "sticker" whose text is the sticker's URL.
     */
    fun sendSticker(sticker: CustomStickerDto) {
        val current = _state.value
        val channelId = current.selectedChannelId ?: return
        val url = sticker.url.trim()
        // A sticker with a blank URL is ignored, as is a tap while another send is running.
        if (url.isBlank() || current.sending) return
        scope.launch {
            _state.update {
                it.copy(
                    sending = true,
                    error = null,
                )
            }
            try {
                // Goes through the same message endpoint as text; only the type and the
                // URL-as-text differ.
                val message = api.createMessage(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    channelId = channelId,
                    text = url,
                    replyTo = current.replyingToMessageId,
                    isConfidential = current.composingConfidential,
                    scheduledAt = current.composingScheduledAt,
                    type = "sticker",
                )
                // The text draft is kept; only the reply/confidential/schedule options are reset.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            messages = it.snapshot.messages.upsert(message) { sent -> sent.id },
                        ),
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null,
                    )
                }
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось отправить стикер.")) }
            } finally {
                _state.update { it.copy(sending = false) }
            }
        }
    }

    /**
     * Uploads an image as a new custom sticker and saves the updated sticker list to the server.
     * The sending flag blocks other sends meanwhile.
     */
    fun addSticker(uri: Uri) {
        val current = _state.value
        // Needs a session but no selected channel, unlike the send methods.
        if (current.serverUrl.isBlank() || current.token.isBlank() || current.sending) return
        scope.launch {
            _state.update {
                it.copy(
                    sending = true,
                    error = null,
                )
            }
            try {
                // An unknown type falls back to application/octet-stream, which then fails the
                // image check below.
                val mime = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
                if (!mime.startsWith("image/", ignoreCase = true)) {
                    // This message reaches the user as is, through the generic branch of
                    // readableMessage.
                    throw IllegalStateException("Выберите изображение для стикера.")
                }
                // The content is copied to the cache first because the upload takes a File.
                val file = copyUriToCache(uri)
                val attachment = api.upload(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    file = file,
                    mimeType = mime,
                )
                // The id is made on the device from the current time and the first eight
                // characters of a random UUID.
                val sticker = CustomStickerDto(
                    id = "sticker-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}",
                    url = attachment.url,
                    name = attachment.name,
                )
                // The new sticker goes first, ahead of the stickers from the snapshot read before
                // the upload.
                val nextStickers = listOf(sticker) + current.snapshot.customStickers.filterNot { it.id == sticker.id }
                // The whole list is sent, so the server's list is replaced by this one.
                api.saveCustomStickers(current.serverUrl, current.token, nextStickers)
                // Local state changes only after the server accepted the list.
                _state.update { it.copy(snapshot = it.snapshot.copy(customStickers = nextStickers)) }
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось добавить стикер.")) }
            } finally {
                _state.update { it.copy(sending = false) }
            }
        }
    }

    /**
     * Uploads a picked file and posts it as an attachment-only message in the selected channel,
     * using the current compose options.
     */
    fun sendAttachment(uri: Uri) {
        val snapshot = _state.value
        val channelId = snapshot.selectedChannelId ?: return
        if (snapshot.sending) return

        scope.launch {
            _state.update { it.copy(sending = true, error = null) }
            runCatching {
                // Copies to the cache before asking for the type; an unreadable URI fails here and
                // nothing is uploaded.
                val file = copyUriToCache(uri)
                val contentType = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
                val attachment = api.upload(snapshot.serverUrl, snapshot.token, file, contentType)
                // The message text is empty; the attachment carries the content.
                val message = api.createMessage(
                    serverUrl = snapshot.serverUrl,
                    token = snapshot.token,
                    channelId = channelId,
                    text = "",
                    attachments = listOf(attachment),
                    replyTo = snapshot.replyingToMessageId,
                    isConfidential = snapshot.composingConfidential,
                    scheduledAt = snapshot.composingScheduledAt
                )
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(message) { item -> item.id }),
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null
                    )
                }
                markRead(channelId)
            }.onFailure { throwable ->
                _state.update { it.copy(error = throwable.readableMessage("Не удалось отправить вложение.")) }
            }
            // Placed after runCatching, so the flag clears on success and failure alike.
            _state.update { it.copy(sending = false) }
        }
    }

    /**
     * One button: starts recording when idle, and stops and sends when recording.
     */
    fun toggleVoiceRecording() {
        if (_state.value.recordingVoice) {
            stopVoiceRecording(send = true)
        } else {
            startVoiceRecording()
        }
    }

    /**
     * Starts recording a voice message into the cache. It needs a selected channel and microphone
     * permission, and fails quietly when a send or recording is already running.
     */
    private fun startVoiceRecording() {
        val snapshot = _state.value
        // No channel, a send in flight or a recording already running makes this a no-op.
        if (snapshot.selectedChannelId == null || snapshot.sending || snapshot.recordingVoice) return

        // Only checks the permission; asking the user for it is left to the caller, and here an
        // error text is shown instead.
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            _state.update { it.copy(error = "Разрешите доступ к микрофону для записи голосового сообщения.") }
            return
        }

        // An .m4a name matches the MPEG-4 container with AAC audio set below.
        val file = File(appContext.cacheDir, "obsatec-voice-${System.currentTimeMillis()}.m4a")
        runCatching {
            val recorder = MediaRecorder()
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(96_000)
            recorder.setAudioSamplingRate(44_100)
            recorder.setOutputFile(file.absolutePath)
            // MediaRecorder must be prepared after its source, format, encoder and output are set,
            // and before start.
            recorder.prepare()
            recorder.start()
            // The fields are set only once start succeeded, so stopVoiceRecording never sees a
            // recorder that did not start.
            voiceRecorder = recorder
            voiceRecordingFile = file
            _state.update {
                it.copy(recordingVoice = true, voiceRecordingStartedAt = System.currentTimeMillis(), error = null)
            }
        }.onFailure { throwable ->
            voiceRecorder?.release()
            voiceRecorder = null
            voiceRecordingFile = null
            // Removes the partial file when setup failed at any step.
            file.delete()
            _state.update { it.copy(error = throwable.readableMessage("Не удалось начать запись голосового сообщения.")) }
        }
    }

    /**
     * Stops the current recording and either discards it or uploads it. It does nothing when no
     * recorder is running.
     */
    private fun stopVoiceRecording(send: Boolean) {
        val recorder = voiceRecorder ?: return
        val file = voiceRecordingFile
        // The fields are cleared before stop and release, so a repeated call returns at the check
        // above.
        voiceRecorder = null
        voiceRecordingFile = null
        // MediaRecorder.stop throws when no valid audio was captured, for example after a very
        // short tap. The failure is kept as a Result instead of being thrown.
        val stopped = runCatching { recorder.stop() }
        // Release is attempted even when stop failed, freeing the microphone.
        runCatching { recorder.release() }
        // The recording indicator is turned off before the send-or-discard decision.
        _state.update { it.copy(recordingVoice = false, voiceRecordingStartedAt = null) }

        // Discarding, for example from close(), just deletes the file.
        if (!send) {
            file?.delete()
            return
        }
        // A failed stop or an empty file means nothing usable was recorded.
        if (stopped.isFailure || file == null || !file.exists() || file.length() == 0L) {
            file?.delete()
            _state.update { it.copy(error = "Голосовое сообщение получилось слишком коротким.") }
            return
        }
        // Hands the file over; sendVoiceFile deletes it when done.
        sendVoiceFile(file)
    }

    /**
     * Uploads a recorded voice file and posts it to the selected channel. It deletes the file
     * afterwards, whatever the outcome.
     */
    private fun sendVoiceFile(file: File) {
        val current = _state.value
        // If the channel was left while recording, the file is dropped and nothing is sent.
        val channelId = current.selectedChannelId ?: run { file.delete(); return }
        scope.launch {
            _state.update { it.copy(sending = true, error = null) }
            try {
                // Uploaded as audio/mp4, the MIME type of the .m4a container the recorder wrote.
                val uploaded = api.upload(current.serverUrl, current.token, file, "audio/mp4")
                // Positional arguments: server, token, channel, empty text, the uploaded
                // attachment, reply target, confidential flag and schedule.
                val message = api.createMessage(
                    current.serverUrl, current.token, channelId, "",
                    listOf(uploaded), current.replyingToMessageId, current.composingConfidential, current.composingScheduledAt,
                )
                // The message is sent, so the reply target and compose options are reset.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(message) { m -> m.id }),
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null,
                    )
                }
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось отправить голосовое сообщение.")) }
            } finally {
                // Deletes the cache file whether the upload and post succeeded or not.
                file.delete()
                _state.update { it.copy(sending = false) }
            }
        }
    }

    // ── Poll ────────────────────────────────────────────────────────

    fun createPoll(
        question: String,
        optionsText: String,
        anonymous: Boolean,
        allowMultiple: Boolean = false,
        closesAt: Long? = null,
        optionImages: Map<Int, Uri> = emptyMap(),
    ) {
        // Creates a poll in the selected channel. Option images picked on the device are uploaded
        // first and linked to their options.
        val current = _state.value
        val channelId = current.selectedChannelId ?: return
        // Parses one option per line and drops blanks and duplicates; see parsePollOptions.
        val options = parsePollOptions(optionsText)
        // Checked before the sending flag, so a bad poll reports its error even while another send
        // runs.
        if (question.trim().isBlank() || options.size < 2) {
            _state.update { it.copy(error = "Для опроса нужен вопрос и минимум два варианта ответа.") }
            return
        }
        // A send in flight makes this call a quiet no-op.
        if (current.sending) return
        scope.launch {
            _state.update { it.copy(sending = true, error = null) }
            try {
                // Options with an attached image get it uploaded first; the rest are sent as they are.
                val resolvedOptions = options.mapIndexed { index, option ->
                    val imageUri = optionImages[index]
                    // optionImages is keyed by position in the parsed list, after blank and
                    // duplicate lines were dropped, not by raw line number.
                    if (imageUri == null) option
                    else {
                        val uploaded = api.upload(
                            current.serverUrl,
                            current.token,
                            copyUriToCache(imageUri),
                            appContext.contentResolver.getType(imageUri) ?: "image/*",
                        )
                        // The uploaded image replaces any URL the line itself gave for this
                        // option.
                        option.copy(imageUrl = uploaded.url, imageName = uploaded.name)
                    }
                }
                // The server returns the poll as a message, which is upserted like any other.
                val message = api.createPoll(
                    current.serverUrl, current.token,
                    channelId, question.trim(), resolvedOptions, anonymous, allowMultiple, closesAt,
                )
                // The sending flag is cleared in finally.
                _state.update { it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(message) { m -> m.id })) }
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось создать опрос.")) }
            } finally {
                _state.update { it.copy(sending = false) }
            }
        }
    }

    /**
     * Sends one vote. The server returns the updated poll message, which replaces the local copy.
     */
    fun votePoll(messageId: String, optionId: String) {
        val current = _state.value
        scope.launch {
            // Uses the server and token read when the vote was cast.
            runCatching { api.votePoll(current.serverUrl, current.token, messageId, optionId) }
                .onSuccess { updated ->
                    _state.update { current ->
                        current.copy(snapshot = current.snapshot.copy(messages = current.snapshot.messages.upsert(updated) { it.id }))
                    }
                }
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(error = error.readableMessage("Не удалось сохранить голос."))
                    }
                }
        }
    }

    /**
     * Closes a poll on the server and stores the closed poll message it returns.
     */
    fun closePoll(messageId: String) {
        val current = _state.value
        scope.launch {
            runCatching { api.closePoll(current.serverUrl, current.token, messageId) }
                .onSuccess { updated ->
                    _state.update { current ->
                        current.copy(snapshot = current.snapshot.copy(messages = current.snapshot.messages.upsert(updated) { it.id }))
                    }
                }
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(error = error.readableMessage("Не удалось завершить опрос."))
                    }
                }
        }
    }

    /**
     * Toggles the current user's reaction; the updated message from the server replaces the local
     * one.
     */
    fun toggleReaction(messageId: String, emoji: String) {
        val current = _state.value
        scope.launch {
            runCatching { api.toggleReaction(current.serverUrl, current.token, messageId, emoji) }
                .onSuccess { updated ->
                    _state.update { current ->
                        current.copy(snapshot = current.snapshot.copy(messages = current.snapshot.messages.upsert(updated) { it.id }))
                    }
                }
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(error = error.readableMessage("Не удалось поставить реакцию."))
                    }
                }
        }
    }

    /**
     * Saves the current user's profile fields on the server and puts the returned user into the
     * local users map.
     */
    fun updateProfile(
        name: String,
        jobTitle: String,
        department: String,
        phone: String,
        location: String,
        statusText: String,
        notificationsEnabled: Boolean,
    ) {
        val current = _state.value
        // Without a server address and a session token there is nothing to save to.
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        // The map entry is keyed by the returned user's id and replaces the old entry with that
        // key.
        scope.launch {
            setLoading(true)
            runCatching {
                // Fields are sent as given, without trimming.
                api.updateCurrentUser(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    name = name,
                    jobTitle = jobTitle,
                    department = department,
                    phone = phone,
                    location = location,
                    statusText = statusText,
                    notificationsEnabled = notificationsEnabled,
                )
            }.onSuccess { updated ->
                _state.update { current ->
                    current.copy(snapshot = current.snapshot.copy(users = current.snapshot.users + (updated.id to updated)))
                }
            }.onFailure { error ->
                _state.update { current ->
                    current.copy(error = error.readableMessage("Не удалось сохранить профиль."))
                }
            }
            setLoading(false)
        }
    }

    /**
     * Creates a user account from the admin screen. The new user is added to the full users map,
     * which saveUsers sends to the server.
     */
    fun createAdminUser(name: String, email: String, password: String, role: String, jobTitle: String) {
        val current = _state.value
        // Only a current user with the OWNER or ADMIN role passes; see canManageUsers.
        if (!canManageUsers(current)) {
            _state.update { it.copy(error = "Управление пользователями доступно только администратору.") }
            return
        }
        val normalizedName = name.trim()
        val normalizedEmail = email.trim()
        val normalizedPassword = password.trim()
        if (normalizedName.isBlank() || normalizedEmail.isBlank() || normalizedPassword.isBlank()) {
            _state.update { it.copy(error = "Введите имя, email и временный пароль пользователя.") }
            return
        }
        // Duplicate emails are caught against the local snapshot, ignoring case; the server may
        // still refuse others.
        if (current.snapshot.users.values.any { it.email.equals(normalizedEmail, ignoreCase = true) }) {
            _state.update { it.copy(error = "Пользователь с таким email уже есть.") }
            return
        }
        // The id is made on the device from the current time and eight characters of a random
        // UUID.
        val userId = "user-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"
        // Any role other than OWNER or ADMIN becomes MEMBER, for example "admin" becomes "ADMIN"
        // and "bot" becomes "MEMBER".
        val normalizedRole = when (role.uppercase()) {
            "OWNER" -> "OWNER"
            "ADMIN" -> "ADMIN"
            else -> "MEMBER"
        }
        // The temporary password travels in the DTO; saveUsers removes it from local state after
        // the save.
        val user = UserDto(
            id = userId,
            name = normalizedName,
            email = normalizedEmail,
            role = normalizedRole,
            status = "offline",
            jobTitle = jobTitle.trim().takeIf { it.isNotBlank() },
            password = normalizedPassword
        )
        // Sends the whole users map with the new entry added.
        saveUsers(
            nextUsers = current.snapshot.users + (userId to user),
            successMessage = "Пользователь создан.",
            failureMessage = "Не удалось создать пользователя."
        )
    }

    /**
     * Deletes a user and removes them from the member and admin lists of the channels they
     * belonged to. Then it refreshes from the server.
     */
    fun deleteAdminUser(userId: String) {
        val current = _state.value
        if (!canManageUsers(current)) {
            _state.update { it.copy(error = "Управление пользователями доступно только администратору.") }
            return
        }
        // The signed-in account cannot remove itself.
        if (userId == current.currentUserId) {
            _state.update { it.copy(error = "Нельзя удалить текущую учетную запись.") }
            return
        }
        // An id not in the local snapshot ends the call without a message.
        val user = current.snapshot.users[userId] ?: return
        // Users with role BOT are protected.
        if (user.role == "BOT") {
            _state.update { it.copy(error = "Системного бота удалять нельзя.") }
            return
        }
        // The users map without this user, sent whole to the server below.
        val nextUsers = current.snapshot.users - userId
        // Covers all channels; those without the user are kept unchanged, so the list can replace
        // the snapshot's list directly.
        val affectedChannels = current.snapshot.channels.map { channel ->
            if (channel.members.contains(userId) || channel.admins.contains(userId)) {
                channel.copy(
                    members = channel.members.filterNot { it == userId },
                    admins = channel.admins.filterNot { it == userId }
                )
            } else {
                channel
            }
        }
        scope.launch {
            setLoading(true)
            runCatching {
                val serverUrl = current.serverUrl
                val token = current.token
                // Users are saved first, then the changed channels, one request each, in list
                // order.
                api.saveUsers(serverUrl, token, nextUsers)
                // Only push channels whose membership actually changed
                affectedChannels
                    .filter { nextChannel ->
                        val oldChannel = current.snapshot.channels.firstOrNull { it.id == nextChannel.id }
                        // A channel is sent only if its member or admin list differs from the
                        // snapshot read at the start.
                        oldChannel != null &&
                            (oldChannel.members != nextChannel.members || oldChannel.admins != nextChannel.admins)
                    }
                    .forEach { channel ->
                        api.updateChannel(serverUrl, token, channel)
                    }
            }.onSuccess {
                // Applies the lists computed from the snapshot read at the start; the refresh
                // below brings in the server's view.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            users = nextUsers,
                            channels = affectedChannels
                        ),
                        error = "Пользователь удален."
                    )
                }
                // Refreshes so changes made elsewhere meanwhile are picked up.
                refresh()
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось удалить пользователя.")) }
            }
            setLoading(false)
        }
    }

    /**
     * Gives a user access to one oneC app entry from the organization's settings, and turns on
     * their oneC access flags.
     */
    fun assignOrganizationOneCAppToUser(userId: String, appId: String) {
        val current = _state.value
        if (!canManageUsers(current)) {
            _state.update { it.copy(error = "Управление доступом к 1С доступно только администратору.") }
            return
        }
        // Entries come from the organization object's "oneCApps" array; a missing organization or
        // array gives an empty list.
        val oneCApps = current.snapshot.organization?.let { organization ->
            organization.objectListField("oneCApps")
        }.orEmpty()
        // Identities are compared in lowercase, as oneCIdentity produces them.
        val normalizedAppId = appId.lowercase(Locale.ROOT)
        // Matches an exact id first or a lowercase identity. With no match it falls back to the
        // first entry, so an unknown appId still assigns the first app.
        val oneCApp = oneCApps.firstOrNull { app ->
            app.stringField("id") == appId ||
                app.oneCIdentity() == normalizedAppId
        } ?: oneCApps.firstOrNull()
        // With no entries at all there is nothing to assign.
        if (oneCApp == null) {
            _state.update { it.copy(error = "Сначала добавьте базу 1С в настройках организации.") }
            return
        }
        // The updater appends the entry, and the identity dedup keeps one copy if the user already
        // had it.
        updateUserOneCApps(
            userId = userId,
            failureMessage = "Не удалось назначить базу 1С.",
            updater = { apps -> (apps + oneCApp).distinctBy { it.oneCIdentity() } }
        )
    }

    /**
     * Removes a oneC app from a user's list. Permission and BOT checks happen in
     * updateUserOneCApps.
     */
    fun removeOneCAppFromUser(userId: String, appId: String) {
        updateUserOneCApps(userId, "Не удалось убрать базу 1С.") { apps ->
            apps.filter {
                // An entry is removed if its lowercase identity equals the lowercased appId, or
                // its id equals appId exactly.
                it.oneCIdentity() != appId.lowercase(Locale.ROOT) && it.stringField("id") != appId
            }
        }
    }

    /**
     * Applies a change to one user's oneC app list, enables their oneC access flags and saves the
     * users map.
     */
    private fun updateUserOneCApps(
        userId: String,
        failureMessage: String,
        updater: (List<JsonObject>) -> List<JsonObject>,
    ) {
        val current = _state.value
        if (!canManageUsers(current)) {
            _state.update { it.copy(error = "Управление доступом к 1С доступно только администратору.") }
            return
        }
        // An unknown user id ends the call without a message.
        val user = current.snapshot.users[userId] ?: return
        // BOT accounts keep their access unchanged.
        if (user.role == "BOT") {
            _state.update { it.copy(error = "Для системного бота доступ к 1С не меняется.") }
            return
        }
        // Keep only one entry per 1C identity.
        val nextApps = updater(user.oneCApps).distinctBy { it.oneCIdentity() }
        // withOneCAccessEnabled runs on removals too, so the access flags stay on even when the
        // list becomes empty.
        val updatedUser = user.copy(
            access = user.access.withOneCAccessEnabled(),
            oneCApps = nextApps,
        )
        // Sends the full users map with only this user replaced.
        saveUsers(
            current.snapshot.users + (userId to updatedUser),
            "Доступ к 1С обновлен.",
            failureMessage,
        )
    }

    /**
     * Sends the full users map to the server. On success it stores the map locally, shows the
     * success notice and refreshes.
     */
    private fun saveUsers(nextUsers: Map<String, UserDto>, successMessage: String, failureMessage: String) {
        val current = _state.value
        // No session means no request and no message.
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            // Captures the server and token read when the save was requested.
            runCatching { api.saveUsers(current.serverUrl, current.token, nextUsers) }
                .onSuccess {
                    // Passwords are not kept in local state once saved.
                    val savedUsers = nextUsers.mapValues { (_, user) -> user.copy(password = null) }
                    _state.update {
                        it.copy(
                            snapshot = it.snapshot.copy(users = savedUsers),
                            error = successMessage,
                        )
                    }
                    // Pulls the server's view after the save, for example server-side fields of a
                    // new user.
                    refresh()
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage(failureMessage)) }
                }
            setLoading(false)
        }
    }

    /**
     * Registers this device's push token, then asks the server for a test push. It reports which
     * step failed to deliver.
     */
    fun sendPushTest() {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            runCatching {
                // Waits until the current push token is registered or fails; a failure skips the
                // test request and shows the fallback.
                registerCurrentPushTokenBlocking(current.serverUrl, current.token)
                api.sendPushTest(current.serverUrl, current.token)
            }
                .onSuccess { envelope ->
                    val text = when {
                        !envelope.fcmConfigured -> "FCM на сервере не настроен."
                        // No device token stored on the server for this user, so nothing could be
                        // delivered.
                        envelope.nativeTokenCount <= 0 ->
                            "На сервере нет Android push token для этого пользователя."
                        // At least one delivery was confirmed by the server.
                        envelope.deliveredCount > 0 ->
                            "Тестовый push отправлен. Проверьте уведомление на устройстве."
                        else -> "Запрос выполнен, но сервер не подтвердил доставку push."
                    }
                    _state.update {
                        // pushRegistered follows the server's token count, not the local
                        // registration result.
                        it.copy(
                            pushRegistered = envelope.nativeTokenCount > 0,
                            error = text,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(error = error.readableMessage("Не удалось отправить тестовый push."))
                    }
                }
            setLoading(false)
        }
    }

    /**
     * Builds a note or task as raw JSON and saves the whole notes list with it appended.
     */
    fun addNote(content: String, asTask: Boolean) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val text = content.trim()
        if (text.isBlank()) {
            _state.update { it.copy(error = "Введите текст заметки.") }
            return
        }
        // One timestamp serves both the id and createdAt.
        val now = System.currentTimeMillis()
        val note = buildJsonObject {
            // Id prefix "task" or "n", then the time and eight UUID characters.
            put("id", "${if (asTask) "task" else "n"}-$now-${UUID.randomUUID().toString().take(8)}")
            put("content", text)
            put("createdAt", now)
            put("isDone", false)
            put("userId", currentUserId)
            // kind tells tasks from notes; toggleNote also treats status, assignee and due date as
            // task signs.
            put("kind", if (!asTask) "note" else "task")
            if (asTask) {
                put("status", "todo")
            }
        }
        // The full list is sent, so the server copy is replaced.
        saveNotes(current.snapshot.notes + note, "Не удалось создать заметку.")
    }

    /*
     * Notes and calendar events: each save sends a complete list, so edits replace the whole
     * collection on the server.
     */

    fun toggleNote(noteId: String) {
        // Flips a note's done state and saves the whole list. Task-like notes also get status and
        // completion fields.
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        // Walks the full list; notes with other ids pass through unchanged.
        val nextNotes = current.snapshot.notes.map { note ->
            if (note.stringField("id") != noteId) return@map note
            val nextDone = !note.isDoneNote()
            // isDone is written for every toggled note, task or not.
            val changes = mutableMapOf<String, JsonElement?>("isDone" to JsonPrimitive(nextDone))
            // Notes carrying any task data also track status and completion details.
            val hasTask = note.stringField("kind") == "task" ||
                note.stringField("status").isNotBlank() ||
                note.stringField("assigneeId").isNotBlank() ||
                note.longField("dueAt") != null
            if (hasTask) {
                changes["status"] = JsonPrimitive(if (nextDone) "done" else "todo")
                // A null value makes copyWithFields drop the field, so un-completing removes
                // completedAt and completedBy.
                changes["completedAt"] = if (nextDone) JsonPrimitive(System.currentTimeMillis()) else null
                changes["completedBy"] = if (nextDone) JsonPrimitive(currentUserId) else null
            }
            // Builds a new object; field order may change, since replacements are appended after
            // the kept fields.
            note.copyWithFields(changes)
        }
        // Saves the whole list.
        saveNotes(nextNotes, "Не удалось обновить заметку.")
    }

    /**
     * Deletes a note by id and saves the remaining list.
     */
    fun deleteNote(noteId: String) {
        val current = _state.value
        val nextNotes = current.snapshot.notes.filterNot { it.stringField("id") == noteId }
        // If no note had that id, nothing is sent.
        if (nextNotes.size == current.snapshot.notes.size) return
        saveNotes(nextNotes, "Не удалось удалить заметку.")
    }

    /**
     * Sends a complete notes list and adopts it locally once the server accepts it.
     */
    private fun saveNotes(nextNotes: List<JsonObject>, failureMessage: String) {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            // On failure local notes stay as they were, so the UI does not show unsaved changes.
            runCatching { api.saveNotes(current.serverUrl, current.token, nextNotes) }
                .onSuccess {
                    // Stores the list that was sent, not a server response.
                    _state.update {
                        it.copy(snapshot = it.snapshot.copy(notes = nextNotes), error = null)
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage(failureMessage)) }
                }
            setLoading(false)
        }
    }

    /**
     * Creates a meeting event owned by the current user and saves the whole events list with it
     * appended.
     */
    fun addCalendarEvent(title: String, startsAt: Long, durationMinutes: Int) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) {
            _state.update { it.copy(error = "Введите название события.") }
            return
        }
        // Without a valid start time the event starts in one hour.
        val safeStart = startsAt.takeIf { it > 0L } ?: (System.currentTimeMillis() + 60 * 60 * 1000L)
        // Duration is clamped to 15–1440 minutes; for example 5 becomes 15 and 2000 becomes 1440.
        val safeDuration = durationMinutes.coerceIn(15, 24 * 60)
        val now = System.currentTimeMillis()
        val event = buildJsonObject {
            put("id", "event-$now-${UUID.randomUUID().toString().take(8)}")
            put("title", cleanTitle)
            put("start", safeStart)
            // Minutes become milliseconds, so 90 minutes adds 5,400,000 ms to the start.
            put("end", safeStart + safeDuration * 60 * 1000L)
            put("type", "meeting")
            // Only the creator is listed as participant.
            put("participants", JsonArray(listOf(JsonPrimitive(currentUserId))))
            put("organizerId", currentUserId)
            put("createdBy", currentUserId)
            put("createdAt", now)
            put("updatedAt", now)
            put("source", "manual")
            // Every new event gets a fixed 15-minute reminder.
            put("reminderMinutes", 15)
        }
        // The full list is sent, replacing the server's events.
        saveEvents(current.snapshot.events + event, "Не удалось создать событие.")
    }

    /**
     * Same pattern as saveNotes: send the complete list, then adopt it locally on success.
     */
    private fun saveEvents(nextEvents: List<JsonObject>, failureMessage: String) {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            runCatching { api.saveEvents(current.serverUrl, current.token, nextEvents) }
                .onSuccess {
                    _state.update {
                        it.copy(snapshot = it.snapshot.copy(events = nextEvents), error = null)
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage(failureMessage)) }
                }
            setLoading(false)
        }
    }

    /**
     * Editing the prompt also clears any shown error.
     */
    fun setAiPrompt(value: String) = _state.update { it.copy(aiPrompt = value, error = null) }
    fun clearAiResponse() = _state.update { it.copy(aiResponse = "") }

    /**
     * Sends the prompt plus a short context from recent messages to the server's AI bot and stores
     * the answer and the provider's name.
     */
    fun askAiBot() {
        val current = _state.value
        val cleanPrompt = current.aiPrompt.trim()
        if (cleanPrompt.isBlank()) {
            _state.update { it.copy(error = "Введите вопрос для AI-бота.") }
            return
        }
        // Without a session it returns quietly, after the blank-prompt check.
        if (current.serverUrl.isBlank() || current.token.isBlank()) {
            return
        }
        scope.launch {
            _state.update { it.copy(aiBusy = true, error = null) }
            // aiBusy is cleared on both paths so the ask button comes back.
            runCatching {
                api.askAiBot(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    prompt = cleanPrompt,
                    context = buildAiContext(current)
                )
            }.onSuccess { response ->
                _state.update {
                    it.copy(
                        aiResponse = response.text.trim(),
                        // Fall back to the provider id when no display name is given
                        aiProviderName = response.providerName.ifBlank { response.providerId },
                        aiBusy = false
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        aiBusy = false,
                        error = readableMessage(error, "Не удалось получить ответ AI-бота.")
                    )
                }
            }
        }
    }

    /**
     * Reloads the conference room list and replaces the local one entirely.
     */
    fun refreshConferences() {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) {
            return
        }
        scope.launch {
            setLoading(true)
            runCatching {
                // Spinner on for the duration; failures show the fallback text.
                api.listConferences(
                    serverUrl = current.serverUrl,
                    token = current.token
                )
            }.onSuccess { response ->
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(conferenceRooms = response.rooms)
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        error = readableMessage(error, "Не удалось обновить конференции.")
                    )
                }
            }
            setLoading(false)
        }
    }

    /**
     * Creates a conference room, optionally tied to a channel, and upserts it into the room list.
     */
    fun createConferenceRoom(title: String, channelId: String?) {
        val current = _state.value
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) {
            _state.update { it.copy(error = "Введите название конференции.") }
            return
        }
        // There is no session check here; a blank server or token reaches the API client.
        scope.launch {
            setLoading(true)
            runCatching {
                // A null channelId creates a room not tied to any channel.
                api.createConference(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    title = cleanTitle,
                    channelId = channelId
                )
            }.onSuccess { room ->
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            conferenceRooms = it.snapshot.conferenceRooms.upsert(room) { stored -> stored.id }
                        )
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        error = readableMessage(error, "Не удалось создать конференцию.")
                    )
                }
            }
            setLoading(false)
        }
    }

    /*
     * Conference handling: joining a room, leaving it, and toggling microphone,
     * camera and speaker.
     */

    fun joinConferenceRoom(roomId: String, video: Boolean) {
        // Joins a known conference room through LiveKit. The UI is in the Connecting phase until
        // the connect succeeds.
        val current = _state.value
        // The room must already be in the local list; startChannelConference upserts it before
        // calling here.
        val room = current.snapshot.conferenceRooms.firstOrNull { it.id == roomId } ?: return
        // Calls and conferences use the same room slot, so an active call blocks joining.
        if (current.call.phase != NativeCallPhase.Idle) {
            _state.update { it.copy(error = "Сначала завершите текущий звонок.") }
            return
        }
        if (current.conference.phase != NativeConferencePhase.Idle) {
            _state.update { it.copy(error = "Конференция уже открыта.") }
            return
        }
        // Positional arguments: Connecting, the room, a title with a default when blank, a status
        // line, then micMuted false and both cameraEnabled and speakerOn set from video.
        _state.update {
            it.copy(
                conference = ConferenceUiState(
                    NativeConferencePhase.Connecting,
                    room,
                    room.title.ifBlank { "Видеоконференция" },
                    "Подключаемся...",
                    false,
                    video,
                    video,
                ),
            )
        }
        // Connection steps are suspend calls, so they run in a coroutine.
        scope.launch {
            // Any failure below, including token, connect or media errors, ends the conference
            // with the failed flag through finishConference.
            runCatching {
                // Drops any earlier room and its renderers before creating a new one.
                resetLiveKitRoom()
                // Video conferences start on the loudspeaker, audio-only ones on the earpiece.
                setCommunicationAudio(video)
                val envelope = api.createConferenceLiveKitToken(current.serverUrl, current.token, roomId)
                val conference = envelope.conference
                // A new room per join; the old one was released by resetLiveKitRoom.
                val liveRoom = LiveKit.create(appContext)
                // Assigned before connect so the toggles and renderer attach can reach it early.
                liveKitRoom = liveRoom
                // Forward the room's events to the controller while the room lives.
                roomEventsJob = scope.launch { collectConferenceRoomEvents(liveRoom) }
                // The server may give a full URL or a path; resolveLiveKitUrl builds a ws or wss
                // address.
                liveRoom.connect(resolveLiveKitUrl(current.serverUrl, envelope.url), envelope.token)
                // The microphone starts on, matching micMuted false in the state.
                liveRoom.localParticipant.setMicrophoneEnabled(true)
                liveRoom.localParticipant.setCameraEnabled(video)
                // Stores the server's version of the room and the Connected phase.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            conferenceRooms = upsert(it.snapshot.conferenceRooms, conference) { item -> item.id },
                        ),
                        conference = it.conference.copy(
                            NativeConferencePhase.Connected,
                            conference,
                            conference.title.ifBlank { room.title.ifBlank { "Видеоконференция" } },
                            "Конференция идёт",
                            false,
                            video,
                            video,
                        ),
                    )
                }
                // The recording status is optional; a failure here does not end the conference.
                runCatching { api.getConferenceRecordingStatus(current.serverUrl, current.token, roomId) }
                    .onSuccess { status ->
                        _state.update { it.copy(conference = it.conference.copy(recording = status)) }
                    }
            }.onFailure { error ->
                finishConference(error.readableMessage("Не удалось подключиться к конференции."), true)
            }
        }
    }

    /**
     * Ends the conference normally and clears its state after a short delay.
     */
    fun leaveConferenceRoom() {
        finishConference("Конференция завершена")
    }

    /**
     * Does nothing without a room. The state changes only after the SDK call succeeds.
     */
    fun toggleConferenceMicrophone() {
        val room = liveKitRoom ?: return
        // Read now and passed on, so the coroutine works from the value shown when tapped.
        val currentlyMuted = _state.value.conference.micMuted
        scope.launch { toggleConferenceMicrophone(room, currentlyMuted) }
    }

    fun toggleConferenceCamera() {
        val room = liveKitRoom ?: return
        val currentlyEnabled = _state.value.conference.cameraEnabled
        scope.launch { toggleConferenceCamera(room, currentlyEnabled) }
    }

    /**
     * Switches the speaker right away; there is no SDK call to wait for.
     */
    fun toggleConferenceSpeaker() {
        val nextValue = !_state.value.conference.speakerOn
        // Audio routing changes before the state, so the button shows the new value once it is in
        // effect.
        setCommunicationAudio(nextValue)
        _state.update { it.copy(conference = it.conference.copy(speakerOn = nextValue)) }
    }

    // The conference recording actions read the current state, call the API in a coroutine
    // and publish the results to the state flow.
    fun refreshConferenceRecording() {
        // Needs an open conference; without a room id it does nothing.
        val current = _state.value
        val roomId = current.conference.room?.id ?: return

        scope.launch {
            runCatching { api.getConferenceRecordingStatus(current.serverUrl, current.token, roomId) }
                .onSuccess { recording ->
                    _state.update { it.copy(conference = it.conference.copy(recording = recording)) }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage("Не удалось обновить статус записи.")) }
                }
        }
    }

    /**
     * Starts or stops server-side recording of the open conference, based on the last known
     * recording status.
     */
    fun toggleConferenceRecording() {
        val current = _state.value
        val room = current.conference.room ?: return
        // The room id is nullable in the DTO, and a null id ends the call here.
        val roomId = room.id ?: return
        // No status yet counts as inactive, so the first press starts recording.
        val shouldStop = current.conference.recording?.active == true

        scope.launch {
            // recordingBusy is cleared on both paths below.
            _state.update { it.copy(conference = it.conference.copy(recordingBusy = true)) }
            runCatching {
                // The direction fixed above is also used to pick the failure text.
                if (shouldStop) {
                    api.stopConferenceRecording(current.serverUrl, current.token, roomId)
                } else {
                    api.startConferenceRecording(current.serverUrl, current.token, roomId)
                }
            }
                .onSuccess { recording ->
                    _state.update {
                        it.copy(
                            conference = it.conference.copy(
                                recording = recording,
                                recordingBusy = false
                            )
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            conference = it.conference.copy(recordingBusy = false),
                            error = error.readableMessage(
                                if (shouldStop) "Не удалось остановить запись."
                                else "Не удалось начать запись."
                            )
                        )
                    }
                }
        }
    }

    /**
     * Asks the server to transcribe the conference recording and stores the returned recording
     * status.
     */
    fun transcribeConferenceRecording() {
        val current = _state.value
        val roomId = current.conference.room?.id ?: return

        scope.launch {
            // The busy flag is cleared on success and failure.
            _state.update { it.copy(conference = it.conference.copy(transcriptionBusy = true)) }
            runCatching {
                api.transcribeConferenceRecording(current.serverUrl, current.token, roomId)
            }
                .onSuccess { recording ->
                    _state.update {
                        it.copy(
                            conference = it.conference.copy(
                                recording = recording,
                                transcriptionBusy = false
                            )
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            conference = it.conference.copy(transcriptionBusy = false),
                            error = error.readableMessage("Не удалось расшифровать запись.")
                        )
                    }
                }
        }
    }

    /**
     * Creates a channel on the server, adds it to the local list and selects it.
     */
    fun createChannel(
        name: String,
        description: String,
        isPrivate: Boolean,
        members: List<String>,
    ) {
        // Reads through the public state view; it is the same object as _state.value.
        val snapshot = state.value
        if (name.trim().isBlank()) {
            _state.update { it.copy(error = "Введите название канала.") }
            return
        }
        // The name is checked after trimming but sent as typed.
        scope.launch {
            setLoading(true)
            runCatching {
                api.createChannel(
                    serverUrl = snapshot.serverUrl,
                    token = snapshot.token,
                    name = name,
                    description = description,
                    isPrivate = isPrivate,
                    memberIds = members,
                )
            }.onSuccess { channel ->
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(channels = upsert(it.snapshot.channels, channel) { item -> item.id }),
                        selectedChannelId = channel.id,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось создать канал.")) }
            }
            setLoading(false)
        }
    }

    /**
     * Saves name, description and members of the selected channel. The current user stays a member
     * and an admin list is kept non-empty.
     */
    fun updateSelectedChannel(
        name: String,
        description: String,
        members: List<String>,
    ) {
        val snapshot = state.value
        val current = snapshot.selectedChannel ?: return
        // The value is the current user's id, used below as the member who must stay.
        val creatorId = snapshot.currentUserId ?: return
        // The current user is always added; for example members [a, b] with user u gives [a, b,
        // u].
        val editableMemberIds = (members + creatorId).distinct()
        // Admins who are no longer members are dropped; if none remain, the current user becomes
        // the only admin. For example admins [x], members [a], user u gives [u].
        val adminIds = current.admins.filter { it in editableMemberIds || it == creatorId }.ifEmpty { listOf(creatorId) }
        // A blank name keeps the old name; the description is stored trimmed, even when blank.
        val update = current.copy(
            name = name.trim().ifBlank { current.name },
            description = description.trim(),
            members = editableMemberIds,
            admins = adminIds,
        )
        scope.launch {
            setLoading(true)
            runCatching {
                api.updateChannel(snapshot.serverUrl, snapshot.token, update)
            }.onSuccess { channel ->
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(channels = upsert(it.snapshot.channels, channel) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось обновить канал.")) }
            }
            setLoading(false)
        }
    }

    /**
     * With no channel selected there is nothing to pin.
     */
    fun toggleSelectedChannelPin() {
        toggleChannelPinned(state.value.selectedChannelId ?: return)
    }

    // Pins or unpins the given chat (a chat-list row), whichever chat is selected.
    fun toggleChannelPinned(channelId: String) {
        // The server flips the pin; the local pin order is then reconciled with the returned
        // channel.
        val snapshot = state.value
        scope.launch {
            runCatching {
                // The server decides the new pinned state; the client does not send one.
                api.toggleChannelPin(snapshot.serverUrl, snapshot.token, channelId)
            }.onSuccess { channel ->
                _state.update {
                    val updatedChannels = upsert(it.snapshot.channels, channel) { item -> item.id }
                    // A newly pinned chat is appended to the saved order, and an unpinned one is
                    // removed.
                    val updatedOrder = reconcileChatPinOrder(it.chatPinOrder, updatedChannels, it.currentUserId)
                    // Saved inside the update lambda, which may run again under contention; each
                    // run writes the same result.
                    saveChatPinOrder(updatedOrder)
                    it.copy(
                        snapshot = it.snapshot.copy(channels = updatedChannels),
                        chatPinOrder = updatedOrder,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось закрепить чат.")) }
            }
        }
    }

    /**
     * Muted chats are kept on this device; the push service posts no message notifications for
     * them. The notice line tells the new setting.
     */
    fun toggleChannelNotifications(channelId: String) {
        // getStringSet's returned set must not be modified, so new sets are built with plus and
        // minus below.
        val muted = prefs.getStringSet(KEY_MUTED_CHANNELS, emptySet()).orEmpty()
        // A channel not yet in the set becomes muted.
        val nowMuted = channelId !in muted
        // Writes a new set, which is how this preference is updated.
        prefs.edit().putStringSet(KEY_MUTED_CHANNELS, if (nowMuted) muted + channelId else muted - channelId).apply()
        // The notice tells the user the new setting.
        _state.update { it.copy(error = if (nowMuted) "Уведомления чата выключены." else "Уведомления чата включены.") }
    }

    // "О канале": the selected channel's description (or its name) in the notice line.
    fun openChannelInfo() {
        // With no selection the method does nothing.
        val channel = _state.value.selectedChannel ?: return
        showError(channel.description?.takeIf { it.isNotBlank() } ?: channel.name)
    }

    /**
     * Moves a pinned chat up or down in the saved pin order. direction is added to its position
     * and the result is clamped to the list.
     */
    fun movePinnedChat(channelId: String, direction: Int) {
        val snapshot = state.value
        val userId = snapshot.currentUserId ?: return
        // Reconciles first, so the order holds exactly the chats pinned now.
        val order = reconcileChatPinOrder(snapshot.chatPinOrder, snapshot.snapshot.channels, userId)
        val from = order.indexOf(channelId)
        // An unpinned chat is not in the order and cannot be moved.
        if (from < 0) return
        // For example in [a, b, c], moving c by -1 goes from 2 to 1, giving [a, c, b]; moving a by
        // -1 clamps to 0 and changes nothing.
        val to = (from + direction).coerceIn(0, order.lastIndex)
        if (from == to) return
        val moved = order.toMutableList().apply {
            // removeAt returns the chat, which is inserted at the target index of the shortened
            // list.
            add(to, removeAt(from))
        }
        // Persisted first, then published to state.
        saveChatPinOrder(moved)
        _state.update { it.copy(chatPinOrder = moved) }
    }

    /**
     * Same move logic as movePinnedChat, for the sections of the More screen.
     */
    fun moveMoreSection(sectionId: String, direction: Int) {
        // Reconciling adds missing default sections and drops unknown ones before the move.
        val order = reconcileMoreSectionOrder(state.value.moreSectionOrder)
        val from = order.indexOf(sectionId)
        if (from < 0) return
        val to = (from + direction).coerceIn(0, order.lastIndex)
        if (from == to) return
        val moved = order.toMutableList().apply {
            add(to, removeAt(from))
        }
        saveMoreSectionOrder(moved)
        _state.update { it.copy(moreSectionOrder = moved) }
    }

    /**
     * Edits a message's text and, when given, its tags and confidential flag. The server's version
     * replaces the local one.
     */
    fun editMessage(messageId: String, content: String, tagsText: String?, isConfidential: Boolean?) {
        val current = _state.value
        // The message may be missing locally; the request is still made with the values given.
        val message = current.snapshot.messages.firstOrNull { it.id == messageId }
        // Polls may be saved with empty text; other messages need content.
        if (content.trim().isBlank() && message?.type != "poll") return
        // null keeps the existing tags; text is normalized, so "#Work, urgent x" becomes [work,
        // urgent], with "x" too short.
        val tags = tagsText?.let(::normalizeTagInput) ?: message?.tags.orEmpty()
        scope.launch {
            runCatching {
                // A null confidential flag falls back to the message's current flag.
                api.updateMessage(
                    current.serverUrl,
                    current.token,
                    messageId,
                    content,
                    tags,
                    isConfidential ?: message?.isConfidential
                )
            }.onSuccess { updated ->
                _state.update { state ->
                    state.copy(snapshot = state.snapshot.copy(messages = state.snapshot.messages.upsert(updated) { it.id }))
                }
            }.onFailure {
                _state.update { state -> state.copy(error = it.readableMessage("Не удалось отредактировать сообщение.")) }
            }
        }
    }

    /**
     * Deletes a message on the server. The returned message replaces the local one instead of
     * being removed from the list.
     */
    fun deleteMessage(messageId: String) {
        val current = _state.value
        scope.launch {
            runCatching {
                // The server's reply stays in the list; buildChatItems skips messages with
                // deletedAt set when picking the last message.
                api.deleteMessage(current.serverUrl, current.token, messageId)
            }.onSuccess { deleted ->
                _state.update { state ->
                    state.copy(snapshot = state.snapshot.copy(messages = state.snapshot.messages.upsert(deleted) { it.id }))
                }
            }.onFailure {
                _state.update { state -> state.copy(error = it.readableMessage("Не удалось удалить сообщение.")) }
            }
        }
    }

    /**
     * Asks the server to transcribe a voice attachment and stores the returned message.
     */
    fun transcribeAttachment(messageId: String, attachmentId: String) {
        val current = _state.value
        scope.launch {
            setLoading(true)
            runCatching {
                // Covered by the global loading spinner.
                api.transcribeAttachment(current.serverUrl, current.token, messageId, attachmentId)
            }.onSuccess { updated ->
                _state.update { state ->
                    state.copy(snapshot = state.snapshot.copy(messages = state.snapshot.messages.upsert(updated) { it.id }))
                }
            }.onFailure {
                _state.update { state -> state.copy(error = it.readableMessage("Не удалось расшифровать голосовое сообщение.")) }
            }
            setLoading(false)
        }
    }

    /**
     * Saves or unsaves a message for the current user based on the local savedBy list, and stores
     * the server's reply.
     */
    fun toggleSavedMessage(messageId: String) {
        val current = _state.value
        val viewerId = current.currentUserId
        val message = current.snapshot.messages.firstOrNull { it.id == messageId }
        // Save the message unless the current user has already saved it
        val nextSaved = if (viewerId == null) true else !(message?.savedBy.orEmpty().contains(viewerId))
        // With no user id known, the request always asks to save.
        scope.launch {
            runCatching {
                api.toggleSavedMessage(
                    baseUrl = current.serverUrl,
                    token = current.token,
                    messageId = messageId,
                    saved = nextSaved,
                )
            }.onSuccess { saved ->
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(saved) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось обновить сохранённое сообщение.")) }
            }
        }
    }

    /**
     * Sets or clears a reminder for a message; delayMs counts from now.
     */
    fun setMessageReminder(messageId: String, delayMs: Long?) {
        val current = _state.value
        // null clears the reminder; 3,600,000 sets it one hour from now.
        val remindAt = delayMs?.let { System.currentTimeMillis() + it }
        scope.launch {
            runCatching {
                api.setMessageReminder(
                    baseUrl = current.serverUrl,
                    token = current.token,
                    messageId = messageId,
                    remindAt = remindAt,
                )
            }.onSuccess { saved ->
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(saved) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось обновить напоминание.")) }
            }
        }
    }

    /**
     * Pins or unpins a message in the selected channel. The server returns the updated channel,
     * since pins are stored on the channel.
     */
    fun togglePinnedMessage(messageId: String) {
        val current = _state.value
        val channelId = current.selectedChannelId ?: return
        scope.launch {
            runCatching {
                // Needs a selected channel; the message id alone is not enough.
                api.togglePinnedMessage(
                    baseUrl = current.serverUrl,
                    token = current.token,
                    channelId = channelId,
                    messageId = messageId,
                )
            }.onSuccess { channel ->
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(channels = upsert(it.snapshot.channels, channel) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось закрепить сообщение.")) }
            }
        }
    }

    /**
     * Opens an attachment in another app through ACTION_VIEW; failures show a short error.
     */
    fun openAttachment(attachment: AttachmentDto) {
        // Relative paths are joined to the server address.
        val target = resolveAttachmentUrl(_state.value.serverUrl, attachment.url)
        runCatching {
            val uri = Uri.parse(target)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Required when starting an activity from the application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A known MIME type helps Android choose a viewer; otherwise only the URI is set.
                if (!attachment.mimeType.isNullOrBlank()) {
                    setDataAndType(uri, attachment.mimeType)
                } else {
                    data = uri
                }
            }
            // With no app able to open the URI, startActivity throws, and the onFailure branch
            // shows the error.
            appContext.startActivity(intent)
        }.onFailure {
            _state.update { current -> current.copy(error = "Не удалось открыть вложение.") }
        }
    }

    /**
     * Gets or creates the direct channel with a user, selects it and calls onOpened once it is in
     * state.
     */
    fun startDirectChat(peerUserId: String, onOpened: () -> Unit = {}) {
        val current = _state.value
        scope.launch {
            setLoading(true)
            try {
                // The server returns the existing direct channel when there is one.
                val channel = api.ensureDirectChannel(current.serverUrl, current.token, peerUserId)
                _state.update {
                    it.copy(
                        selectedChannelId = channel.id,
                        snapshot = it.snapshot.copy(
                            channels = upsert(it.snapshot.channels, channel) { item -> item.id }
                        )
                    )
                }
                // Runs only on success, after the channel is selected; startCall(peerUserId) uses
                // this to place the call.
                onOpened()
            } catch (error: Throwable) {
                _state.update {
                    it.copy(error = readableMessage(error, "Не удалось открыть личный чат."))
                }
            }
            // Placed after try/catch, so loading is cleared on both paths.
            setLoading(false)
        }
    }

    // A call from the calls history opens the direct chat with the peer and calls there.
    fun startCall(peerUserId: String) = startDirectChat(peerUserId) { startCall(video = false) }

    /**
     * Starts a call in the selected channel: a direct call to the peer for DM
     * channels, a channel conference for any other channel type.
     */
    fun startCall(video: Boolean) {
        // The selected channel decides the kind of call; with no channel or user nothing happens.
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val channel = current.selectedChannel ?: return
        // Non-DM channels get a conference, with their own busy checks there.
        if (channel.type != "DM") {
            startChannelConference(channel, video)
            return
        }
        // Only one direct call at a time.
        if (current.call.phase != NativeCallPhase.Idle) {
            _state.update { it.copy(error = "Другой звонок уже выполняется.") }
            return
        }
        if (current.conference.phase != NativeConferencePhase.Idle) {
            _state.update { it.copy(error = "Сначала завершите конференцию.") }
            return
        }

        // The peer is the first member who is not the current user.
        val peerUserId = channel.members.firstOrNull { it != currentUserId }
        if (peerUserId.isNullOrBlank()) {
            _state.update { it.copy(error = "Не удалось определить собеседника.") }
            return
        }

        // The call id is made on the device; "android-call-" plus the time and a full random UUID.
        val invite = CallInviteDto(
            callId = "android-call-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            fromUserId = currentUserId,
            toUserId = peerUserId,
            type = if (video) "video" else "audio",
            timestamp = System.currentTimeMillis(),
            channelId = channel.id
        )

        // Cancels a busy timer left from an earlier call.
        clearPendingBusyFinish()
        // State is set before signaling, so a fast reply finds the invite in state.
        _state.update {
            it.copy(
                call = CallUiState(
                    phase = NativeCallPhase.Calling,
                    invite = invite,
                    outgoing = true,
                    peerUserId = peerUserId,
                    title = current.snapshot.users[peerUserId]?.displayName() ?: "Звонок",
                    statusText = if (video) "Видеозвонок..." else "Аудиозвонок...",
                    micMuted = false,
                    cameraEnabled = video,
                    speakerOn = video
                )
            )
        }
        // The call stays in Calling until an InviteAccepted, InviteDeclined, Busy or Hangup signal
        // with this id arrives.
        callSignaling.sendInvite(invite)
    }

    /**
     * Starts a group call in a non-DM channel by reusing its open conference room or creating one,
     * then joining it.
     */
    private fun startChannelConference(channel: ChannelDto, video: Boolean) {
        val current = _state.value
        if (current.call.phase != NativeCallPhase.Idle) {
            _state.update { it.copy(error = "Сначала завершите текущий звонок.") }
            return
        }
        if (current.conference.phase != NativeConferencePhase.Idle) {
            _state.update { it.copy(error = "Конференция уже открыта.") }
            return
        }

        // Spinner covers only finding or creating the room; joining continues in its own
        // coroutine.
        scope.launch {
            setLoading(true)
            runCatching {
                // Reuse an active room of this channel before creating a new one.
                val existing = current.snapshot.conferenceRooms.firstOrNull { room ->
                    room.channelId == channel.id && room.status != "archived"
                }
                // Creates a room titled after the channel, or with a default title when the name
                // is blank.
                existing ?: api.createConference(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    title = channel.name.ifBlank { "Звонок канала" },
                    channelId = channel.id
                )
            }.onSuccess { room ->
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            conferenceRooms = upsert(it.snapshot.conferenceRooms, room) { item -> item.id }
                        )
                    )
                }
                // Runs after the room is upserted, because joinConferenceRoom looks the room up by
                // id in the snapshot.
                joinConferenceRoom(room.id, video)
            }.onFailure { error ->
                _state.update {
                    it.copy(error = readableMessage(error, "Не удалось начать групповой звонок."))
                }
            }
            // Cleared when the room is ready, while the join may still be connecting.
            setLoading(false)
        }
    }

    /**
     * Accepts the ringing call: it signals the caller, shows Connecting and starts the LiveKit
     * connection.
     */
    fun acceptIncomingCall() {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val invite = current.call.invite ?: return
        // The accept signal goes out before the media connection starts.
        callSignaling.sendAccepted(invite, currentUserId)
        _state.update {
            it.copy(
                call = it.call.copy(
                    phase = NativeCallPhase.Connecting,
                    statusText = "Подключаемся...",
                    micMuted = false,
                    cameraEnabled = invite.type == "video",
                    speakerOn = invite.type == "video"
                )
            )
        }
        // Reads the state just updated, so video calls connect with the speaker on.
        connectLiveKit(invite)
    }

    /**
     * Tells the caller and ends the call locally.
     */
    fun declineIncomingCall() {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val invite = current.call.invite ?: return
        // The decline is sent before finishCall clears the invite.
        callSignaling.sendDeclined(invite, currentUserId)
        finishCall("Звонок отклонён")
    }

    /**
     * Hangs up the current call and tells the peer with a reason, "local-hangup" by default.
     */
    fun endCurrentCall(reason: String = "local-hangup") {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val invite = current.call.invite ?: return
        // Without a known peer no hangup is sent and the call is not finished here.
        val peerUserId = current.call.peerUserId ?: return
        // Sent before finishCall, which clears the invite after a delay.
        callSignaling.sendHangup(invite, currentUserId, peerUserId, reason)
        finishCall("Звонок завершён")
    }

    fun toggleMicrophone() {
        val room = liveKitRoom ?: return
        // The new mic state is enabled when it is muted now. State changes only after the SDK call
        // succeeds, so on failure the flag keeps its old value.
        val muted = _state.value.call.micMuted
        scope.launch { toggleMicrophone(room, muted) }
    }

    /**
     * The state changes only after the SDK call succeeds.
     */
    fun toggleCamera() {
        val room = liveKitRoom ?: return
        val enabled = _state.value.call.cameraEnabled
        scope.launch { toggleCamera(room, enabled) }
    }

    /**
     * Switches audio routing now and then updates the call state.
     */
    fun toggleCallSpeaker() {
        val speakerOn = !_state.value.call.speakerOn
        // setCommunicationAudio ignores errors, so the state flips even if routing failed.
        setCommunicationAudio(speakerOn)
        _state.update { state ->
            state.copy(call = state.call.copy(speakerOn = speakerOn))
        }
    }

    /**
     * Attaches the first available remote video: the call's track, then the conference's main
     * track, then the first conference track.
     */
    fun attachRemoteVideoRenderer(renderer: SurfaceViewRenderer) {
        // With no track at all, the renderer is left unattached.
        val videoTrack =
            _state.value.call.remoteVideoTrack
                ?: _state.value.conference.remoteVideoTrack
                ?: _state.value.conference.remoteVideoTracks.firstOrNull()
                ?: return
        attachRemoteVideoRenderer(renderer, videoTrack)
    }

    /**
     * Moves a renderer onto a track, detaching it from its previous track.
     */
    fun attachRemoteVideoRenderer(
        renderer: SurfaceViewRenderer,
        track: VideoTrack,
    ) {
        // Tracks are compared by identity, matching how tracks are compared elsewhere in this
        // class.
        val previousTrack = remoteVideoRenderers[renderer]
        // Same track already attached: nothing to do.
        if (previousTrack === track) return

        // A renderer must leave its old track before joining a new one, or both would draw into
        // it.
        previousTrack?.removeRenderer(renderer)
        // A renderer seen for the first time has to be initialised by the room.
        if (previousTrack == null) {
            liveKitRoom?.initVideoRenderer(renderer)
        }
        // The map records the new pair next, so a later call can detach it.
        track.addRenderer(renderer)
        remoteVideoRenderers[renderer] = track
    }

    /**
     * Detaches and releases a renderer. A later attach of the same view finds no entry and
     * initialises it again.
     */
    fun detachRemoteVideoRenderer(renderer: SurfaceViewRenderer) {
        remoteVideoRenderers.remove(renderer)?.removeRenderer(renderer)
        // Released even when it was not in the map.
        renderer.release()
    }

    /**
     * Entry point for a tapped notification. It parks the payload when the workspace is not ready,
     * or processes it now.
     */
    fun handleNotificationPayload(
        payload: String?,
        action: String? = null,
    ) {
        // A missing or blank payload is ignored.
        val rawPayload = payload?.trim().orEmpty()
        if (rawPayload.isBlank()) return
        // Stored lowercased so later checks match "Accept" and "accept" alike.
        val normalizedAction = action?.trim()?.lowercase().orEmpty()

        // Until the workspace is ready the payload is kept and processed after the session is restored.
        val readyState = _state.value
        if (readyState.loading ||
            readyState.phase != AppPhase.Workspace ||
            readyState.token.isBlank()
        ) {
            // Only one payload is kept; a later one overwrites an earlier one. While a session is
            // restored, loading is true, so taps during startup land here.
            prefs.edit()
                .putString(PREF_PENDING_NOTIFICATION_PAYLOAD, rawPayload)
                .putString(PREF_PENDING_NOTIFICATION_ACTION, normalizedAction)
                .apply()
            return
        }

        processNotificationPayload(rawPayload, normalizedAction)
    }

    /**
     * Opens the channel named by the payload and, for call payloads, tries to bring the call up.
     * It then applies the accept or decline action.
     */
    private fun processNotificationPayload(
        payload: String,
        action: String = "",
    ) {
        // Values are pulled with regexes, not a JSON parser; see jsonStringValue.
        val kind = payload.jsonStringValue("kind")
        val channelId = payload.jsonStringValue("channelId")
        val callId = payload.jsonStringValue("callId")
        val messageId = payload.jsonStringValue("messageId")
        var callPayloadRestored = false

        // Opening the channel also clears the draft and marks it read.
        if (!channelId.isNullOrBlank()) {
            openChannel(channelId, messageId)
            // When the target message is not in the local snapshot yet, a refresh is started to
            // fetch it.
            if (!messageId.isNullOrBlank() &&
                _state.value.snapshot.messages.none { it.id == messageId }
            ) {
                refresh()
            }
        }

        // A call payload is one with kind "call" or any call id.
        if (kind == "call" || !callId.isNullOrBlank()) {
            // Signaling may be down, for example right after the app was started from the
            // notification.
            if (!_state.value.callSignalingConnected) {
                connectCallSignaling()
            }
            // Refreshing picks up conference and user changes while the invite is rebuilt.
            refresh()
            // Rebuilds the invite from the payload when it names a caller; the result tells
            // whether the call was restored.
            callPayloadRestored = restoreIncomingCallFromPayload(payload, callId)
            // Uses the invite now in state; it does nothing if none exists.
            applyNotificationCallAction(action, callId)
            // After 3.5 s, if no call showed up, the user is told it may still arrive once
            // connected.
            scope.launch {
                delay(3500)
                val nextState = _state.value
                // A call restored from the payload or arriving by socket in the meantime
                // suppresses the notice.
                if (!callPayloadRestored &&
                    nextState.call.phase ==
                    NativeCallPhase.Idle
                ) {
                    _state.update {
                        it.copy(
                            error = "Если звонок ещё активен, он появится автоматически после подключения к серверу.",
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds an invite from the notification payload and hands it to handleInviteSignal. It
     * returns whether an invite was handled.
     */
    private fun restoreIncomingCallFromPayload(
        payload: String,
        callId: String?,
    ): Boolean {
        // A blank or missing call id cannot be restored.
        val normalizedCallId = callId?.takeIf(String::isNotBlank) ?: return false
        val state = _state.value
        val currentUserId = state.currentUserId ?: return false
        // The call is already in state, for example from the socket, so it is counted as restored.
        if (state.call.invite?.callId == normalizedCallId) return true

        // Accepts either field name for the caller.
        val fromUserId =
            payload.jsonStringValue("fromUserId")
                ?: payload.jsonStringValue("callerUserId")
                ?: return false
        // A payload without a recipient is taken to be for the current user.
        val toUserId = payload.jsonStringValue("toUserId") ?: currentUserId
        // A payload for another user is ignored.
        if (toUserId != currentUserId) return false
        // Anything other than "audio" becomes "video"; a missing type gives video.
        val type = payload.jsonStringValue("type")?.takeIf { it == "audio" } ?: "video"
        // Without a timestamp the current time is used.
        val timestamp = payload.jsonLongValue("timestamp") ?: System.currentTimeMillis()

        // May answer busy instead of ringing if another call or conference is active.
        handleInviteSignal(
            CallInviteDto(
                callId = normalizedCallId,
                fromUserId = fromUserId,
                toUserId = toUserId,
                type = type,
                timestamp = timestamp,
                channelId = payload.jsonStringValue("channelId"),
            ),
        )
        // Returns true once handed over, even when busy was sent.
        return true
    }

    /**
     * Applies an accept or decline chosen on the notification to the invite now in state.
     */
    private fun applyNotificationCallAction(
        action: String,
        callId: String?,
    ) {
        val normalizedAction = action.trim().lowercase()
        // Other actions, including an empty one, are ignored.
        if (normalizedAction !in setOf("accept", "decline")) return

        // Needs an invite, usually restored from the payload just before.
        val invite = _state.value.call.invite ?: return
        // A blank callId matches whatever invite is in state; a different one is ignored.
        if (!callId.isNullOrBlank() && invite.callId != callId) return

        if (normalizedAction == "accept") {
            // Only records the call id in state; acceptIncomingCall is not called here.
            _state.update { it.copy(pendingNotificationAcceptCallId = invite.callId) }
        } else if (normalizedAction == "decline") {
            // Decline needs no further step, so it is done at once.
            declineIncomingCall()
        }
    }

    /**
     * Replays a notification parked before sign-in; it is called once the workspace is ready.
     */
    private fun consumePendingNotificationPayload() {
        val pendingPayload = prefs.getString(PREF_PENDING_NOTIFICATION_PAYLOAD, "").orEmpty()
        if (pendingPayload.isBlank()) return
        val pendingAction = prefs.getString(PREF_PENDING_NOTIFICATION_ACTION, "").orEmpty()
        // Removed before processing, so a failure inside cannot replay it again.
        prefs.edit()
            .remove(PREF_PENDING_NOTIFICATION_PAYLOAD)
            .remove(PREF_PENDING_NOTIFICATION_ACTION)
            .apply()
        // The stored action may be empty, which processNotificationPayload treats as no action.
        processNotificationPayload(pendingPayload, pendingAction)
    }

    /**
     * Reads the saved server, token and user and checks the session with the server. Until the
     * check finishes the workspace is shown with loading on.
     */
    private fun restoreSession() {
        // Literal keys with the same text as KEY_SERVER_URL, KEY_TOKEN and KEY_USER_ID.
        val serverUrl = prefs.getString("server_url", "").orEmpty()
        val token = secrets.getString("session_token")
        val userId = prefs.getString("user_id", "").orEmpty()
        val chatPinOrder = loadChatPinOrder()
        val moreSectionOrder = loadMoreSectionOrder()
        // No server saved means a first start: show the server screen with the saved orderings.
        if (serverUrl.isBlank()) {
            _state.update {
                it.copy(
                    phase = AppPhase.Server,
                    chatPinOrder = chatPinOrder,
                    moreSectionOrder = moreSectionOrder,
                )
            }
            return
        }

        // With a token the workspace is shown at once, loading true, and the check below can still
        // send the user to login.
        _state.update {
            it.copy(
                serverUrl = serverUrl,
                token = token,
                currentUserId = userId.ifBlank { null },
                phase = if (token.isBlank()) AppPhase.Login else AppPhase.Workspace,
                loading = token.isNotBlank(),
                chatPinOrder = chatPinOrder,
                moreSectionOrder = moreSectionOrder,
            )
        }

        // Without a token the user stays on the login screen and nothing is launched.
        if (token.isNotBlank()) {
            scope.launch {
                runCatching {
                    // The session response may carry a new token, the user id and the snapshot.
                    val session = api.session(serverUrl, token)
                    // Server values are preferred, and the stored ones fill gaps.
                    val restoredUserId = session.userId ?: userId
                    val restoredToken = session.token ?: token
                    // A missing user id from the server is treated as an expired session and goes
                    // to the failure path; a missing token falls back to the stored one.
                    if (restoredUserId.isBlank() || restoredToken.isNullOrBlank()) {
                        error("Сессия истекла.")
                    }
                    // If the session reply lacks a snapshot, a bootstrap is done with the stored
                    // token.
                    val snapshot = session.snapshot ?: api.bootstrap(serverUrl, token).snapshot
                    // Stores the token that will be used from now on.
                    saveSession(serverUrl, session.token ?: token, restoredUserId)
                    _state.update {
                        val nextChatPinOrder =
                            reconcileChatPinOrder(
                                it.chatPinOrder,
                                snapshot.channels,
                                restoredUserId,
                            )
                        if (nextChatPinOrder != it.chatPinOrder) {
                            saveChatPinOrder(nextChatPinOrder)
                        }
                        it.copy(
                            token = session.token ?: token,
                            currentUserId = restoredUserId,
                            snapshot = snapshot,
                            phase = AppPhase.Workspace,
                            error = null,
                            chatPinOrder = nextChatPinOrder,
                            mailPasswordStored = hasStoredMailPassword(serverUrl, restoredUserId),
                        )
                    }
                    // Connections start after the state holds the session.
                    connectRealtimeAndCalls()
                    registerPushToken()
                    consumePendingNotificationPayload()
                }.onFailure { err ->
                    secrets.remove("session_token")
                    // The server address is kept, so the user lands on that server's login screen.
                    prefs.edit().remove("user_id").apply()
                    _state.update {
                        it.copy(
                            phase = AppPhase.Login,
                            token = "",
                            currentUserId = null,
                            error = "Войдите снова: ${err.readableMessage("сессия недоступна")}",
                        )
                    }
                }
                // Runs after runCatching, clearing the loading flag set in the update above.
                setLoading(false)
            }
        }
    }

    /**
     * Opens both sockets using the session now in state.
     */
    private fun connectRealtimeAndCalls() {
        connectRealtime()
        connectCallSignaling()
    }

    /**
     * Tears down both sockets, pending reconnects, the busy timer, the conference state and the
     * LiveKit room. Call state is left to the caller.
     */
    private fun disconnectRealtimeAndCalls() {
        realtime.disconnect()
        callSignaling.disconnect()
        reconnectJob?.cancel()
        callReconnectJob?.cancel()
        // A busy timer could otherwise finish a call after sign-out.
        clearPendingBusyFinish()
        // Only the conference is reset here; logout resets the call state itself.
        _state.update {
            it.copy(conference = ConferenceUiState())
        }
        // Room teardown suspends, so it runs in a coroutine.
        scope.launch { resetLiveKitRoom() }
    }

    /**
     * Connects the realtime socket for the current user; events are applied on the controller's
     * scope.
     */
    private fun connectRealtime() {
        val state = _state.value
        val currentUserId = state.currentUserId ?: return
        // Uses the server and token from state, so the state must hold the session first.
        realtime.connect(
            serverUrl = state.serverUrl,
            token = state.token,
            userId = currentUserId,
            onEvent = { event ->
                scope.launch {
                    applyRealtimeEvent(event)
                }
            },
            onClosed = {
                _state.update { it.copy(realtimeConnected = false) }
                scheduleRealtimeReconnect()
            },
            onError = { _ ->
                _state.update { it.copy(realtimeConnected = false) }
            }
        )
    }

    /**
     * Connects the call-signaling socket; signals are dispatched on the controller's scope.
     */
    private fun connectCallSignaling() {
        val state = _state.value
        val currentUserId = state.currentUserId ?: return
        // onDisconnected schedules a reconnect; onError only clears the connected flag.
        callSignaling.connect(
            serverUrl = state.serverUrl,
            token = state.token,
            currentUserId = currentUserId,
            onConnected = {
                _state.update { it.copy(callSignalingConnected = true) }
            },
            onSignal = { signal ->
                scope.launch { dispatchCallSignal(signal) }
            },
            onDisconnected = {
                _state.update { it.copy(callSignalingConnected = false) }
                scheduleCallReconnect()
            },
            onError = { _ ->
                _state.update { it.copy(callSignalingConnected = false) }
            }
        )
    }

    /**
     * Reconnects the realtime socket after 2 s and refreshes, unless the controller is closed or a
     * reconnect is already pending.
     */
    private fun scheduleRealtimeReconnect() {
        if (closed) return
        // An active job means one reconnect is already on its way.
        reconnectJob?.let { if (it.isActive) return }
        reconnectJob = scope.launch {
            // A fixed 2 s delay between attempts; each new close schedules the next.
            delay(2_000)
            // After logout or a server change the phase is no longer Workspace, so no reconnect
            // happens.
            if (_state.value.phase == AppPhase.Workspace) {
                connectRealtime()
                // Refreshes to catch up on events missed while disconnected.
                refresh()
            }
        }
    }

    /**
     * Same as scheduleRealtimeReconnect for call signaling, without the refresh.
     */
    private fun scheduleCallReconnect() {
        if (closed) return
        callReconnectJob?.let { if (it.isActive) return }
        callReconnectJob = scope.launch {
            delay(2_000)
            if (_state.value.phase == AppPhase.Workspace) {
                connectCallSignaling()
            }
        }
    }

    /**
     * Applies one realtime event to the snapshot. Created and updated events upsert by id, and
     * list events replace whole lists.
     */
    private suspend fun handleRealtimeEvent(event: RealtimeEvent) {
        when (event) {
            is RealtimeEvent.MessageCreated -> {
                // A message sent from this device may already be in the list; the upsert replaces
                // it.
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(event.message) { m -> m.id }))
                }
            }
            is RealtimeEvent.MessageUpdated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(event.message) { m -> m.id }))
                }
            }
            is RealtimeEvent.ChannelCreated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(channels = it.snapshot.channels.upsert(event.channel) { channel -> channel.id }))
                }
            }
            is RealtimeEvent.ChannelUpdated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(channels = it.snapshot.channels.upsert(event.channel) { channel -> channel.id }))
                }
            }
            is RealtimeEvent.ChannelsUpdated -> {
                // Replaces the whole channel list, then keeps the selection and pin order
                // consistent with it.
                _state.update {
                    // Drop the selection when the selected channel is no longer in the list
                    val selectedId = it.selectedChannelId?.takeIf { id -> event.channels.any { channel -> channel.id == id } }
                    // Pinned chats that disappeared leave the order; newly pinned ones are
                    // appended.
                    val newPinOrder = reconcileChatPinOrder(it.chatPinOrder, event.channels, it.currentUserId)
                    if (newPinOrder != it.chatPinOrder) saveChatPinOrder(newPinOrder)
                    it.copy(
                        snapshot = it.snapshot.copy(channels = event.channels),
                        selectedChannelId = selectedId,
                        chatPinOrder = newPinOrder
                    )
                }
            }
            is RealtimeEvent.PresenceUpdated -> {
                // Presence for a user not in the map is ignored.
                _state.update { state ->
                    val user = state.snapshot.users[event.userId] ?: return@update state
                    // A missing lastSeenAt in the event keeps the old value.
                    state.copy(
                        snapshot = state.snapshot.copy(
                            users = state.snapshot.users + (event.userId to user.copy(
                                status = event.status,
                                lastSeenAt = event.lastSeenAt ?: user.lastSeenAt
                            ))
                        )
                    )
                }
            }
            is RealtimeEvent.UsersUpdated -> {
                // Replaces the whole users map.
                _state.update { it.copy(snapshot = it.snapshot.copy(users = event.users)) }
            }
            is RealtimeEvent.ConferenceRoomsUpdated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(conferenceRooms = event.rooms))
                }
            }
            // The server asked for a full reload.
            RealtimeEvent.SnapshotRefresh -> refresh()
        }
    }

    /**
     * Handles a call signal addressed to the current user. Accept, decline, busy and hangup act
     * only on the call in state with the same id.
     */
    private fun handleCallSignal(signal: CallSignal) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        // Signals for other users are ignored.
        if (signal.toUserId != currentUserId) return

        when (signal) {
            is CallSignal.Invite -> handleInviteSignal(signal.invite)
            is CallSignal.InviteAccepted -> {
                // There must be an invite in state.
                val invite = current.call.invite ?: return
                // Only our own outgoing call with this id can be accepted.
                if (invite.callId != signal.callId || !current.call.outgoing) return
                // An accept that arrives within the busy grace period cancels the pending finish.
                clearPendingBusyFinish()
                _state.update {
                    it.copy(
                        call = it.call.copy(
                            phase = NativeCallPhase.Connecting,
                            statusText = "Подключаемся...",
                        ),
                    )
                }
                connectLiveKit(invite)
            }

            is CallSignal.InviteDeclined ->
                if (current.call.invite?.callId == signal.callId) {
                    finishCall("Звонок отклонён")
                }

            is CallSignal.Busy ->
                if (current.call.invite?.callId == signal.callId) {
                    // The calling side waits BUSY_SIGNAL_GRACE_MS before ending, so an accept can
                    // still arrive.
                    if (current.call.outgoing) {
                        scheduleBusyFinish(signal.callId)
                    } else {
                        // On the receiving side busy ends the call at once.
                        finishCall("Абонент занят")
                    }
                }

            is CallSignal.Hangup ->
                if (current.call.invite?.callId == signal.callId) {
                    finishCall("Звонок завершён")
                }
        }
    }

    /**
     * Handles a new invite: answers busy if a call or conference is active, otherwise shows the
     * ringing call and confirms receipt.
     */
    private fun handleInviteSignal(invite: CallInviteDto) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        if (invite.toUserId != currentUserId) return

        // Another call or conference is already active: report busy instead of ringing.
        if (current.call.phase != NativeCallPhase.Idle || current.conference.phase != NativeConferencePhase.Idle) {
            // The busy reply goes to the caller, and local state stays as it is.
            callSignaling.sendBusy(invite, currentUserId)
            return
        }

        // An unknown caller gets a default title.
        val caller = current.snapshot.users[invite.fromUserId]
        _state.update {
            it.copy(
                call = CallUiState(
                    phase = NativeCallPhase.Ringing,
                    invite = invite,
                    outgoing = false,
                    peerUserId = invite.fromUserId,
                    title = caller?.displayName() ?: "Входящий звонок",
                    statusText = if (invite.type == "video") "Входящий видеозвонок" else "Входящий аудиозвонок",
                    micMuted = false,
                    cameraEnabled = invite.type == "video",
                    speakerOn = invite.type == "video",
                ),
            )
        }
        // Two receipts go to the caller: invite received, then invite shown.
        callSignaling.sendInviteReceived(invite, currentUserId)
        callSignaling.sendInvitePresented(invite, currentUserId)
    }

    /**
     * Connects the LiveKit media for an accepted call. The state shows Connected once the room is
     * joined and local media is on.
     */
    private fun connectLiveKit(invite: CallInviteDto) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        // The peer is whichever side of the invite is not the current user.
        val peerUserId = if (invite.fromUserId == currentUserId) invite.toUserId else invite.fromUserId
        scope.launch {
            // Any failure below, such as token, connect or media errors, ends the call with the
            // failed flag through finishCall.
            runCatching {
                // Clears any earlier room and renderers first.
                resetLiveKitRoom()
                // Video calls force the speaker on; audio calls keep the state's choice.
                val speakerOn = current.call.speakerOn || invite.type == "video"
                setCommunicationAudio(speakerOn)
                // The token request names the peer, the media type and the channel of the invite.
                val tokenEnvelope = api.createLiveKitToken(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    callId = invite.callId,
                    toUserId = peerUserId,
                    mediaType = invite.type,
                    channelId = invite.channelId,
                )
                val room = LiveKit.create(appContext)
                // Assigned before connect so toggles and renderer attach can reach it while
                // connecting.
                liveKitRoom = room
                // The collector starts before connect, so a disconnect while connecting or connected
                // ends the call, and remote video and failures reach handleRoomEvent.
                roomEventsJob = scope.launch { collectRoomEvents(room) }
                // The URL comes from the token reply, resolved against the server address.
                room.connect(resolveLiveKitUrl(current.serverUrl, tokenEnvelope.url), tokenEnvelope.token)
                room.localParticipant.setMicrophoneEnabled(true)
                room.localParticipant.setCameraEnabled(invite.type == "video")
                // The phase and flags are reset to match what was just enabled.
                _state.update {
                    it.copy(
                        call = it.call.copy(
                            phase = NativeCallPhase.Connected,
                            statusText = "Звонок идёт",
                            micMuted = false,
                            cameraEnabled = invite.type == "video",
                            speakerOn = speakerOn,
                        ),
                    )
                }
            }.onFailure { error ->
                finishCall(error.readableMessage("Не удалось подключить звонок."), failed = true)
            }
        }
    }

    /**
     * Schedules finishCall for an outgoing call that got busy, after the grace period, unless the
     * call changed meanwhile.
     */
    private fun scheduleBusyFinish(callId: String) {
        // Replaces any earlier timer.
        clearPendingBusyFinish()
        busyFinishJob = scope.launch {
            delay(BUSY_SIGNAL_GRACE_MS)
            val current = _state.value
            // Checks that this same outgoing call is still in state after the wait.
            if (current.call.outgoing && current.call.invite?.callId == callId) {
                finishCall("Абонент занят")
            }
        }
    }

    private fun clearPendingBusyFinish() {
        busyFinishJob?.cancel()
        busyFinishJob = null
    }

    /**
     * Routes a LiveKit room event to the conference state when a conference is connecting or
     * connected, and otherwise to the direct call state.
     */
    private fun handleRoomEvent(event: RoomEvent) {
        // The conference check comes first, so events during a conference never touch the call
        // state.
        if (_state.value.conference.phase in setOf(NativeConferencePhase.Connecting, NativeConferencePhase.Connected)) {
            when (event) {
                is RoomEvent.Connected -> _state.update {
                    it.copy(
                        conference = it.conference.copy(
                            phase = NativeConferencePhase.Connected,
                            statusText = "Конференция идёт",
                        ),
                    )
                }
                is RoomEvent.TrackSubscribed -> {
                    // The first subscribed video becomes the main track; later ones join the list,
                    // and the identity check keeps duplicates out.
                    val track = event.track
                    if (track is VideoTrack) {
                        _state.update {
                            val tracks = it.conference.remoteVideoTracks.withTrack(track)
                            it.copy(
                                conference = it.conference.copy(
                                    remoteVideoTrack = it.conference.remoteVideoTrack ?: track,
                                    remoteVideoTracks = tracks,
                                ),
                            )
                        }
                    }
                }
                is RoomEvent.TrackUnsubscribed -> {
                    // If the main track leaves, the next in the list takes over; for example
                    // tracks [A, B] with main A and A leaving gives [B] with main B.
                    val track = event.track
                    if (track is VideoTrack) {
                        _state.update {
                            val tracks = it.conference.remoteVideoTracks.withoutTrack(track)
                            // Compared by identity, as in withTrack and withoutTrack.
                            val replacement = if (it.conference.remoteVideoTrack === track) {
                                tracks.firstOrNull()
                            } else {
                                it.conference.remoteVideoTrack
                            }
                            it.copy(conference = it.conference.copy(remoteVideoTrack = replacement, remoteVideoTracks = tracks))
                        }
                    }
                }
                is RoomEvent.Disconnected -> finishConference("Соединение завершено")
                is RoomEvent.FailedToConnect -> finishConference("Не удалось подключиться к LiveKit", failed = true)
                else -> Unit
            }
            // Stops here so the call branch below does not also run.
            return
        }
        // Direct-call branch: one remote video track at most.
        when (event) {
            is RoomEvent.Connected -> _state.update {
                it.copy(call = it.call.copy(phase = NativeCallPhase.Connected, statusText = "Звонок идёт"))
            }
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) _state.update { it.copy(call = it.call.copy(remoteVideoTrack = track)) }
            }
            is RoomEvent.TrackUnsubscribed -> {
                val track = event.track
                // Cleared only if the leaving track is the one shown.
                if (track is VideoTrack && _state.value.call.remoteVideoTrack === track) _state.update { it.copy(call = it.call.copy(remoteVideoTrack = null)) }
            }
            is RoomEvent.Disconnected -> {
                // A disconnect ends the call only while connecting or connected; in other phases
                // it is ignored.
                if (_state.value.call.phase in setOf(NativeCallPhase.Connected, NativeCallPhase.Connecting)) finishCall("Соединение завершено")
            }
            is RoomEvent.FailedToConnect -> finishCall("Не удалось подключиться к LiveKit", failed = true)
            else -> Unit
        }
    }

    /**
     * Tears down the room and audio, shows the end or failure status for 1.5 s and then clears the
     * conference state.
     */
    private fun finishConference(status: String, failed: Boolean = false) {
        val conferenceId = _state.value.conference.room?.id
        // Runs in a new coroutine, so cancelling the room's event collector inside
        // resetLiveKitRoom cannot cancel this work, even when it was called from that collector.
        scope.launch {
            resetLiveKitRoom()
            resetCommunicationAudio()
            // Remote tracks are cleared so no renderer keeps a track from the closed room.
            _state.update {
                it.copy(
                    conference = it.conference.copy(
                        phase = if (failed) NativeConferencePhase.Failed else NativeConferencePhase.Ended,
                        statusText = status,
                        remoteVideoTrack = null,
                        remoteVideoTracks = emptyList(),
                    ),
                )
            }
            // The status stays visible for 1.5 s before the state is cleared.
            delay(1_500L)
            // Clear the conference only if no other room has been joined meanwhile
            _state.update { current ->
                if (current.conference.room?.id == conferenceId) current.copy(conference = ConferenceUiState()) else current
            }
        }
    }

    /**
     * Ends the direct call: cancels the busy timer, tears down media, shows the status for 1.5 s,
     * then clears the call state.
     */
    private fun finishCall(status: String, failed: Boolean = false) {
        val callId = _state.value.call.invite?.callId
        clearPendingBusyFinish()
        // Runs in a new coroutine for the same reason as in finishConference.
        scope.launch {
            resetLiveKitRoom()
            resetCommunicationAudio()
            _state.update {
                it.copy(
                    call = it.call.copy(
                        phase = if (failed) NativeCallPhase.Failed else NativeCallPhase.Ended,
                        statusText = status,
                        remoteVideoTrack = null,
                    ),
                )
            }
            delay(1_500L)
            // Clear the call only if no other call has started meanwhile
            _state.update { current ->
                if (current.call.invite?.callId == callId) current.copy(call = CallUiState()) else current
            }
        }
    }


    /**
     * Turns the LiveKit address from the token reply into a ws or wss URL. The URI constructor
     * throws URISyntaxException for a bad server address.
     */
    @Throws(URISyntaxException::class)
    private fun resolveLiveKitUrl(serverUrl: String, value: String): String {
        // A blank value defaults to the "/livekit" path on the API server.
        val trimmed = value.trim().ifBlank { "/livekit" }
        // Socket URLs pass through unchanged.
        if (trimmed.startsWith("wss://", ignoreCase = true) || trimmed.startsWith("ws://", ignoreCase = true)) return trimmed
        if (trimmed.startsWith("https://", ignoreCase = true)) return "wss://${trimmed.substringAfter("https://")}"
        if (trimmed.startsWith("http://", ignoreCase = true)) return "ws://${trimmed.substringAfter("http://")}"
        // A relative path is resolved against the API server's host and port
        val server = URI(serverUrl)
        val scheme = if (server.scheme == "https") "wss" else "ws"
        val port = if (server.port >= 0) ":${server.port}" else ""
        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return "$scheme://${server.host}$port$path"
    }

    /**
     * Puts audio in communication mode with speakerphone on or off.
     */
    private fun setCommunicationAudio(speakerOn: Boolean) {
        // Errors are swallowed so audio routing cannot fail a call or conference.
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speakerOn
        }
    }

    /**
     * Restores normal audio mode with the speakerphone off after a call or conference.
     */
    private fun resetCommunicationAudio() {
        runCatching {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Detaches renderers, stops event collection, then disconnects and releases the room. Every
     * connect path calls it first.
     */
    private suspend fun resetLiveKitRoom() {
        // Renderers are detached before the room is released.
        remoteVideoRenderers.entries.forEach { (renderer, track) ->
            track.removeRenderer(renderer)
        }
        remoteVideoRenderers.clear()
        // Cancelled before disconnect, so the Disconnected event caused by this teardown is not
        // handled as a call or conference ending.
        roomEventsJob?.cancel()
        roomEventsJob = null
        // Disconnect and release are both called on the same room before the field is cleared.
        liveKitRoom?.disconnect()
        liveKitRoom?.release()
        liveKitRoom = null
    }

    /**
     * Adopts a new snapshot and keeps the selection and the pin order consistent with its
     * channels.
     */
    private fun applySnapshot(snapshot: AppSnapshotDto) {
        _state.update { current ->
            // Keep the selection only while the channel is still part of the snapshot.
            val selectedChannelId = current.selectedChannelId?.takeIf { selected ->
                snapshot.channels.any { it.id == selected }
            }
            // The pin order is saved only when it changed.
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

    /**
     * Builds the secret-store key for a mail password from the server address and user id.
     */
    private fun mailPasswordKey(serverUrl: String, userId: String): String {
        return "mail_password_${serverUrl.trim().lowercase().hashCode()}_${userId.trim()}"
    }

    /**
     * Blank means no password is stored.
     */
    private fun hasStoredMailPassword(serverUrl: String, userId: String): Boolean {
        return secrets.getString(mailPasswordKey(serverUrl, userId)).isNotBlank()
    }

    /**
     * Picks the mail password to use: the trimmed typed one, else the stored one for this server
     * and user.
     */
    private fun resolveMailPassword(state: ObsatecUiState, password: String): String {
        val userId = state.currentUserId ?: return password.trim()
        return password.trim().ifBlank { secrets.getString(mailPasswordKey(state.serverUrl, userId)) }
    }

    /**
     * Merges mail lists by id, newest first, keeping at most 200.
     */
    private fun mergeMailMessages(current: List<MailMessageDto>, incoming: List<MailMessageDto>): List<MailMessageDto> {
        val merged = LinkedHashMap<String, MailMessageDto>()
        (current + incoming).filter { it.id.isNotBlank() }.forEach { merged[it.id] = it }
        // Sorted by date, newest first, then cut to the first 200.
        return merged.values.sortedByDescending { it.date }.take(200)
    }

    /**
     * Tells the server a channel was read; failures are ignored.
     */
    private fun markRead(channelId: String) {
        val value = _state.value
        if (value.serverUrl.isBlank() || value.token.isBlank()) return
        scope.launch {
            // The result is discarded; the unread state updates through later server data.
            runCatching { api.markRead(value.serverUrl, value.token, channelId) }
        }
    }

    /**
     * Fetches the push token from Firebase and registers it with the server for the current
     * session.
     */
    private fun registerPushToken() {
        val value = _state.value
        if (value.serverUrl.isBlank() || value.token.isBlank()) return
        // The token arrives asynchronously; a failure to get it is not handled here.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { firebaseToken ->
            if (firebaseToken.isNullOrBlank()) return@addOnSuccessListener
            // Registers with the session captured before the token arrived.
            scope.launch { registerPushTokenAndUpdate(value, firebaseToken) }
        }
    }

    /**
     * Suspends until the push token is fetched and registered. It returns null when Firebase gives
     * no token and fails when fetching or registering fails.
     */
    private suspend fun registerCurrentPushTokenBlocking(serverUrl: String, token: String): PushRegisterEnvelope? =
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener(FcmTokenHandler(cont, this, serverUrl, token))
                .addOnFailureListener(PushTokenFailureListener(cont))
        }

    /**
     * Asks the server to drop this device's push token, using the session captured by the caller.
     */
    private fun unregisterPushToken(serverUrl: String, token: String) {
        if (serverUrl.isBlank() || token.isBlank()) return
        // Fetches the token asynchronously; a blank token skips the request.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { firebaseToken ->
            if (firebaseToken.isNullOrBlank()) return@addOnSuccessListener
            scope.launch { unregisterPushToken(serverUrl, token, firebaseToken) }
        }
    }

    /**
     * Copies a content URI into a new cache file and returns it.
     */
    private fun copyUriToCache(uri: Uri): File {
        // Replace characters that are unsafe in a cache file name.
        val name = queryDisplayName(uri).ifBlank { "attachment-${System.currentTimeMillis()}" }
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
        // The timestamp prefix keeps names of repeated uploads apart; for example "my photo
        // (2).jpg" becomes "upload-<time>-my_photo_2_.jpg".
        val output = File(appContext.cacheDir, "upload-${System.currentTimeMillis()}-$name")
        // use closes the stream even when copying fails.
        appContext.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "Не удалось открыть файл." }
            output.outputStream().use { stream -> input.copyTo(stream) }
        }
        return output
    }

    /**
     * Reads a content URI's display name, falling back to its last path segment when the query
     * fails or finds nothing.
     */
    private fun queryDisplayName(uri: Uri): String {
        var cursor: Cursor? = null
        return try {
            cursor = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            // Column 0 is DISPLAY_NAME, the only column requested.
            if (cursor != null && cursor.moveToFirst()) cursor.getString(0).orEmpty() else uri.lastPathSegment.orEmpty()
        } catch (e: Exception) {
            uri.lastPathSegment.orEmpty()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns absolute URLs as they are and joins others to the server address with one slash.
     */
    private fun resolveAttachmentUrl(serverUrl: String, value: String): String {
        val clean = value.trim()
        return if (clean.startsWith("http://", ignoreCase = true) || clean.startsWith("https://", ignoreCase = true)) {
            clean
        } else {
            "${serverUrl.trimEnd('/')}/${clean.trimStart('/')}"
        }
    }

    /**
     * Stores the token in the secret store and the server and user id in preferences.
     */
    private fun saveSession(serverUrl: String, token: String, userId: String) {
        // A refused token store throws, so the preferences are not written.
        check(secrets.putString("session_token", token)) {
            "Android Keystore не сохранил session token."
        }
        // apply writes asynchronously, and later reads in this process already see the values.
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("user_id", userId)
            .apply()
    }

    /**
     * Reads the pin order stored as ids joined with "|"; for example "a| b||a" gives [a, b].
     */
    private fun loadChatPinOrder(): List<String> {
        return prefs
            .getString("chat_pin_order", "")
            .orEmpty()
            .split("|")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Duplicates are removed before joining.
     */
    private fun saveChatPinOrder(value: List<String>) {
        prefs.edit()
            .putString("chat_pin_order", value.distinct().joinToString("|"))
            .apply()
    }

    /**
     * Reads the section order and reconciles it with the defaults, so new sections appear and
     * unknown ones drop.
     */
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

    /**
     * Reconciled again before saving.
     */
    private fun saveMoreSectionOrder(value: List<String>) {
        prefs.edit()
            .putString("more_section_order", reconcileMoreSectionOrder(value).joinToString("|"))
            .apply()
    }

    /**
     * Single flag used by most spinner-showing actions; overlapping actions can clear it for each
     * other.
     */
    private fun setLoading(value: Boolean) {
        _state.update { it.copy(loading = value) }
    }

    /**
     * Applies a realtime event and treats its arrival as proof that the socket is connected.
     */
    private suspend fun applyRealtimeEvent(event: RealtimeEvent) {
        // The flag is set on the first event, not when the socket opens.
        _state.update { it.copy(realtimeConnected = true) }
        handleRealtimeEvent(event)
    }

    private fun dispatchCallSignal(signal: CallSignal) {
        handleCallSignal(signal)
    }

    /**
     * Collects until the job is cancelled by resetLiveKitRoom.
     */
    private suspend fun collectRoomEvents(room: Room) {
        room.events.events.collect { event ->
            handleRoomEvent(event)
        }
    }

    /**
     * Same collector as collectRoomEvents; handleRoomEvent routes by conference phase.
     */
    private suspend fun collectConferenceRoomEvents(liveKitRoomInstance: Room) {
        liveKitRoomInstance.events.events.collect { event ->
            handleRoomEvent(event)
        }
    }

    /**
     * The value passed as the new enabled flag is the current muted flag: muted true turns the mic
     * on and sets micMuted false.
     */
    suspend fun ObsatecController.toggleMicrophone(room: Room, muted: Boolean) {
        runCatching {
            // If the SDK call throws, the state line is skipped and the error is shown instead.
            room.localParticipant.setMicrophoneEnabled(muted)
            _state.update { it.copy(call = it.call.copy(micMuted = !muted)) }
        }
            .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить микрофон.")) } }
    }

    /**
     * Sets the camera to the opposite of its current state and mirrors that in the call state.
     */
    suspend fun ObsatecController.toggleCamera(room: Room, enabled: Boolean) {
        runCatching {
            room.localParticipant.setCameraEnabled(!enabled)
            _state.update { it.copy(call = it.call.copy(cameraEnabled = !enabled)) }
        }
            .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить камеру.")) } }
    }

    /**
     * Same as toggleMicrophone, writing the conference's micMuted.
     */
    suspend fun ObsatecController.toggleConferenceMicrophone(room: Room, muted: Boolean) {
        runCatching {
            room.localParticipant.setMicrophoneEnabled(muted)
            _state.update { it.copy(conference = it.conference.copy(micMuted = !muted)) }
        }
            .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить микрофон.")) } }
    }

    /**
     * Same as toggleCamera, writing the conference's cameraEnabled.
     */
    suspend fun ObsatecController.toggleConferenceCamera(room: Room, enabled: Boolean) {
        runCatching {
            room.localParticipant.setCameraEnabled(!enabled)
            _state.update { it.copy(conference = it.conference.copy(cameraEnabled = !enabled)) }
        }
            .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить камеру.")) } }
    }

    /**
     * Removes this device's push token on the server; failures are ignored.
     */
    suspend fun ObsatecController.unregisterPushToken(serverUrl: String, token: String, fcmToken: String) {
        runCatching { api.unregisterPushToken(serverUrl, token, fcmToken) }
            .onSuccess {
                // The remembered token is cleared only when the server confirmed.
                prefs.edit().remove("last_registered_fcm_token").apply()
            }
    }

    /**
     * Registers a push token for the given session and stores whether the server accepted it.
     */
    private suspend fun registerPushTokenAndUpdate(
        current: ObsatecUiState,
        fcmToken: String,
    ) {
        runCatching {
            // If ANDROID_ID is missing, a new random UUID is used, which differs on each call.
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
                // Remembered only when the server said ok.
                prefs.edit().putString("last_registered_fcm_token", fcmToken).apply()
            }
            // Mirrors the server's ok flag, including false.
            _state.update { it.copy(pushRegistered = envelope.ok) }
        }
    }

    /**
     * Success callback for the Firebase token request. It registers the token and resumes the
     * waiting coroutine with the result.
     */
    private class FcmTokenHandler(
        private val continuation: CancellableContinuation<PushRegisterEnvelope?>,
        private val controller: ObsatecController,
        private val serverUrl: String,
        private val token: String,
    ) : (String?) -> Unit {
        override fun invoke(fcmToken: String?) {
            // No token: resume with null, so the caller sees no registration.
            if (fcmToken.isNullOrBlank()) {
                continuation.resume(null, null)
                return
            }

            // Registration is a suspend call, so it runs on the controller's scope.
            controller.scope.launch {
                // A registration failure cancels the continuation with the error, which ends the
                // suspended caller with it.
                runCatching {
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
                        controller.prefs.edit().putString("last_registered_fcm_token", fcmToken).apply()
                    }
                    controller._state.update { it.copy(pushRegistered = envelope.ok) }
                    // Resumes after the state was updated, so the caller sees pushRegistered set.
                    continuation.resume(envelope, null)
                }.onFailure { error ->
                    continuation.cancel(error)
                }
            }
        }
    }

    /**
     * Preference and secret-store keys plus the busy grace period.
     */
    companion object {
        /**
         * 2.5 s between a busy signal and ending our outgoing call.
         */
        private const val BUSY_SIGNAL_GRACE_MS = 2500L
        private const val KEY_CHAT_PIN_ORDER = "chat_pin_order"
        private const val KEY_LAST_REGISTERED_FCM_TOKEN = "last_registered_fcm_token"
        private const val KEY_MORE_SECTION_ORDER = "more_section_order"
        /**
         * Public key of the muted channel id set; the comment on toggleChannelNotifications ties
         * it to message notifications.
         */
        const val KEY_MUTED_CHANNELS = "muted_channels"
        private const val KEY_PENDING_NOTIFICATION_ACTION = "pending_notification_action"
        private const val KEY_PENDING_NOTIFICATION_PAYLOAD = "pending_notification_payload"
        private const val KEY_SERVER_URL = "server_url"
        /**
         * Same text as SESSION_TOKEN_KEY and the literal used by saveSession.
         */
        private const val KEY_TOKEN = "session_token"
        private const val KEY_USER_ID = "user_id"
    }

}

// Replaces the element with the same key, or appends the item when there is none.
private fun <T> List<T>.upsert(item: T, key: (T) -> String): List<T> {
    // The key is computed once for the new item.
    val itemKey = key(item)
    var replaced = false
    // Every element with a matching key is replaced, not just the first.
    val updated = map {
        if (key(it) == itemKey) {
            replaced = true
            item
        } else {
            it
        }
    }
    // With no match the item goes to the end; for example [a, b] upserting c gives [a, b, c].
    return if (replaced) updated else updated + item
}

// Callers write both forms: upsert(list, item) { key } and list.upsert(item) { key }.
@JvmName("upsertInto")
private fun <T> upsert(list: List<T>, item: T, key: (T) -> String): List<T> = list.upsert(item, key)

// Turns a request failure into a message for the user, using the fallback when nothing more specific fits.
@JvmName("readableMessageOf")
private fun readableMessage(error: Throwable, fallback: String): String = error.readableMessage(fallback)

/**
 * 401 and 403 from the API become a session-expired message, while other API codes use the
 * fallback and not the server's text. Timeouts and other I/O errors get fixed messages.
 */
private fun Throwable.readableMessage(fallback: String): String =
    when (this) {
        is ObsatecApiException -> if (code == 401 || code == 403) {
            "Сессия истекла. Войдите заново."
        } else {
            // API errors other than 401 and 403 show the caller's fallback.
            fallback
        }

        // Tested before IOException, which this timeout extends.
        is HttpRequestTimeoutException -> "\u0421\u0435\u0440\u0432\u0435\u0440 Obsatec \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b \u0432\u043e \u0432\u0440\u0435\u043c\u044f. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043e\u043d\u043b\u0430\u0439\u043d-\u0440\u0435\u0436\u0438\u043c."

        is IOException -> "\u0421\u0435\u0442\u044c \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u0442\u0435 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 Obsatec \u0438\u043b\u0438 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u043e\u0440\u0442 5174 \u0432 \u0431\u0440\u0430\u043d\u0434\u043c\u0430\u0443\u044d\u0440\u0435."

        // Any other failure shows its own text, e.g. "Выберите изображение для стикера.".
        else -> message?.trim().orEmpty().ifBlank { fallback }
    }

/**
 * Default order of the More screen sections; reconcileMoreSectionOrder appends missing ones in
 * this order.
 */
private val defaultMoreSectionOrder = listOf(
    "calendar",
    "mail",
    "notes",
    "materials",
    "ai",
    "calls",
    "conferences",
    "tools",
    "marketplace",
    "admin",
)

// Pinned chats first (in the user's pin order), then by latest message, newest first.
fun buildChatItems(snapshot: AppSnapshotDto, currentUserId: String?, chatPinOrder: List<String> = emptyList()): List<ChatItem> = snapshot.channels
    .filter { channel -> currentUserId == null || currentUserId in channel.members || snapshot.users[currentUserId]?.role in setOf("OWNER", "ADMIN") }
    .let { channels ->
        val ordered = reconcileChatPinOrder(chatPinOrder, channels, currentUserId).withIndex().associate { (index, channelId) -> channelId to index }
        // Visible chats are those the user belongs to, or all of them for OWNER and ADMIN. Pinned
        // chats come first in pin order, then the others by last message, and chats without
        // messages are treated as time 0.
        channels
            .map { channel ->
        val lastMessage = snapshot.messages
            .filter { it.channelId == channel.id && it.deletedAt == null }
            .maxByOrNull { it.timestamp }
        // A DM's peer is the first member who is not the current user.
        val otherUserId = if (channel.type == "DM") channel.members.firstOrNull { it != currentUserId } else null
        ChatItem(
            channel = channel,
            lastMessage = lastMessage,
            peer = otherUserId?.let { snapshot.users[it] },
        )
            }
            .sortedWith(
                compareByDescending<ChatItem> { currentUserId != null && currentUserId in it.channel.pinnedBy }
                    .thenBy { ordered[it.channel.id] ?: Int.MAX_VALUE }
                    .thenByDescending { it.lastMessage?.timestamp ?: 0L },
            )
    }

/**
 * Keeps the saved order for chats still pinned by the user and appends newly pinned ones in
 * channel-list order.
 */
fun reconcileChatPinOrder(order: List<String>, channels: List<ChannelDto>, currentUserId: String?): List<String> {
    // With no user there are no pins.
    if (currentUserId == null) return emptyList()
    val pinned = channels.filter { currentUserId in it.pinnedBy }.map { it.id }
    // For example order [c, a] and pinned [a, b, c] give [c, a, b].
    return (order.filter { it in pinned.toSet() } + pinned.filterNot { it in order }).distinct()
}

/**
 * Keeps known sections in saved order and appends missing defaults; for example [mail, unknown]
 * gives mail, then calendar, notes and the rest.
 */
fun reconcileMoreSectionOrder(order: List<String>, available: List<String> = defaultMoreSectionOrder): List<String> =
    (order.filter { it in available.toSet() } + available.filterNot { it in order }).distinct()

/**
 * Includes deleted messages and sorts oldest first.
 */
fun messagesForChannel(snapshot: AppSnapshotDto, channelId: String): List<MessageDto> = snapshot.messages
    .filter { it.channelId == channelId }
    .sortedBy { it.timestamp }

/**
 * The chat that would be listed first, with no saved pin order.
 */
private fun pickInitialChannel(snapshot: AppSnapshotDto, userId: String): String? = buildChatItems(snapshot, userId).firstOrNull()?.channel?.id

/**
 * Splits on commas, semicolons and spaces, strips "#", lowercases and keeps up to eight distinct
 * tags. "#Work, ab;c x-y!z" gives [work, ab, x-yz].
 */
private fun normalizeTagInput(value: String): List<String> = value
    .split(Regex("[,;\\s]+"))
    .map { it.trim().trimStart('#').lowercase() }
    .filter { it.length in 2..32 }
    .map { it.replace(Regex("[^\\p{L}\\p{N}_-]+"), "") }
    .filter { it.isNotBlank() }
    .distinct()
    .take(8)

// Each line is "text|imageUrl"; a line holding only an image URL becomes an image-only option.
private fun parsePollOptions(value: String): List<PollOptionDto> = value.lines()
    .mapNotNull { rawLine ->
        val line = rawLine.trim()
        // Blank lines are skipped; afterwards duplicates by lowercase text and image URL are
        // dropped and at most 12 options remain.
        if (line.isBlank()) return@mapNotNull null
        // Split at the first "|" only, so later pipes stay in the image part.
        val parts = line.split("|", limit = 2)
        val left = parts.getOrElse(0) { "" }.trim()
        val right = parts.getOrElse(1) { "" }.trim()
        // The image part is the right side, or the whole line when it is itself an image URL.
        val candidate = right.ifBlank { if (left.looksLikeImageUrl()) left else "" }
        // A line that is only an image URL gets empty text.
        val text = left.takeUnless { it.looksLikeImageUrl() && right.isBlank() }.orEmpty()
        if (text.isBlank() && candidate.isBlank()) return@mapNotNull null
        // A right side that is not an image URL is dropped; "Red|not a url" gives text "Red" and
        // no image.
        val imageUrl = candidate.takeIf { it.looksLikeImageUrl() }
        PollOptionDto("", text = text, imageUrl = imageUrl, imageName = imageUrl?.substringAfterLast('/')?.substringBefore('?')?.takeIf { it.isNotBlank() })
    }
    .filter { it.text.isNotBlank() || !it.imageUrl.isNullOrBlank() }
    .distinctBy { "${it.text.lowercase()}::${it.imageUrl.orEmpty()}" }
    .take(12)

/**
 * Trimmed text of a primitive field; a missing or null field gives "". jsonPrimitive throws when
 * the value is an object or array.
 */
private fun JsonObject.stringField(name: String): String = this[name]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()

/**
 * Parses the field's text as a Long; "12.5" or text gives null.
 */
private fun JsonObject.longField(name: String): Long? = this[name]?.jsonPrimitive?.contentOrNull?.toLongOrNull()

/**
 * Missing or non-boolean values count as false.
 */
private fun JsonObject.booleanField(name: String): Boolean = this[name]?.jsonPrimitive?.booleanOrNull == true

/**
 * Non-object values give null.
 */
private fun JsonObject.objectField(name: String): JsonObject? = this[name] as? JsonObject

/**
 * Non-object array items are dropped; a missing array gives an empty list.
 */
private fun JsonObject.objectListField(name: String): List<JsonObject> = (this[name] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/**
 * A note counts as done by flag or by status "done".
 */
private fun JsonObject.isDoneNote(): Boolean = booleanField("isDone") || stringField("status") == "done"

// Null values in replacements remove the field.
private fun JsonObject.copyWithFields(replacements: Map<String, JsonElement?>): JsonObject = buildJsonObject {
    // Unreplaced fields keep their order, and replacements are appended after them.
    this@copyWithFields.forEach { (key, value) ->
        if (key !in replacements) put(key, value)
    }
    // For example {a:1, b:2} with {a:null, c:3} gives {b:2, c:3}.
    replacements.forEach { (key, value) ->
        value?.let { put(key, it) }
    }
}

/**
 * Identity is the id, or the URL when the id is blank, lowercased.
 */
private fun JsonObject.oneCIdentity(): String = stringField("id").ifBlank { stringField("url") }.lowercase()

/**
 * Returns the access object with features.integrations1c and apps.onec set to true, keeping other
 * keys. A null input starts from an empty object.
 */
private fun JsonObject?.withOneCAccessEnabled(): JsonObject {
    val existing = this ?: buildJsonObject { }
    // Existing feature flags are kept; only integrations1c is set.
    val features = (existing.objectField("features") ?: buildJsonObject { }).copyWithFields(mapOf("integrations1c" to JsonPrimitive(true)))
    val apps = (existing.objectField("apps") ?: buildJsonObject { }).copyWithFields(mapOf("onec" to JsonPrimitive(true)))
    // Writes the merged features and apps back into the access object.
    return existing.copyWithFields(mapOf("features" to features, "apps" to apps))
}

/**
 * True only for the current user's role OWNER or ADMIN; an unknown user gives false.
 */
private fun canManageUsers(state: ObsatecUiState): Boolean = state.currentUser?.role in setOf("OWNER", "ADMIN")

private fun String.looksLikeImageUrl(): Boolean = trim().let { value ->
    (value.startsWith("https://", ignoreCase = true) || value.startsWith("http://", ignoreCase = true)) &&
        listOf(".png", ".jpg", ".jpeg", ".webp", ".gif").any { ext -> value.substringBefore('?').endsWith(ext, true) }
}

/**
 * Builds a short text context for the AI bot: the current chat's name and its last eight
 * non-deleted messages, capped at 4000 characters.
 */
private fun buildAiContext(state: ObsatecUiState): String {
    val channel = state.selectedChannel
    val usersById = state.snapshot.users
    // Without a selected chat, the last eight messages from any channel are used.
    val source = state.snapshot.messages
        .filter { channel == null || it.channelId == channel.id }
        .filter { it.deletedAt == null }
        .sortedByDescending { it.timestamp }
        .take(8)
        .reversed()
    // Nothing to add: empty context.
    if (channel == null && source.isEmpty()) return ""
    return buildList {
        // Names the chat through displayName, for example the peer's name in a DM.
        if (channel != null) add("Текущий чат: ${displayName(channel, state.currentUserId, usersById)}")
        source.forEach { message ->
            val author = usersById[message.userId]?.displayName() ?: message.userId
            add("$author: ${previewText(message)}")
        }
    }.joinToString("\n").take(4000)
}

// Cycles the schedule: unset or past -> in one hour; in about one hour -> tomorrow 09:00; otherwise cleared.
private fun nextSchedulePoint(current: Long?): Long? {
    // Cycles the compose schedule; see the comment above for the order.
    val now = System.currentTimeMillis()
    // A past or missing time restarts the cycle at one hour from now.
    if (current != null && current > now) {
        // Within 5 minutes of one hour ahead counts as near; for example 58 minutes ahead moves to
        // tomorrow 09:00, while 30 minutes ahead clears.
        val nearHour = abs(current - (now + 3_600_000L)) < 300_000L
        if (!nearHour) return null
        // Uses the device's time zone and calendar.
        return Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    // One hour from now.
    return now + 3_600_000L
}

/**
 * Finds the first "key": "value" pair anywhere in the text, nested objects included; a blank value
 * counts as missing.
 */
private fun String.jsonStringValue(key: String): String? = Regex("\"${Regex.escape(key)}\"\\s*:\\s*\"([^\"]*)\"")
    .find(this)
    ?.groupValues
    ?.getOrNull(1)
    ?.replace("\\\"", "\"")
    ?.takeIf { it.isNotBlank() }

/**
 * Matches only unquoted digits, so "timestamp": "123" gives null.
 */
private fun String.jsonLongValue(key: String): Long? = Regex("\"${Regex.escape(key)}\"\\s*:\\s*(\\d+)")
    .find(this)
    ?.groupValues
    ?.getOrNull(1)
    ?.toLongOrNull()

/**
 * Adds a track unless the same instance is already in the list.
 */
private fun List<VideoTrack>.withTrack(track: VideoTrack): List<VideoTrack> = if (any { it === track }) this else this + track

/**
 * Removes by identity.
 */
private fun List<VideoTrack>.withoutTrack(track: VideoTrack): List<VideoTrack> = filterNot { it === track }

/**
 * Failure callback for the Firebase token request; it cancels the waiting coroutine with the
 * error.
 */
private class PushTokenFailureListener(
    private val continuation: CancellableContinuation<PushRegisterEnvelope?>,
) : OnFailureListener {
    /**
     * Cancelling with the exception ends the suspended caller with it as the cause.
     */
    override fun onFailure(error: Exception) {
        continuation.cancel(error)
    }
}
