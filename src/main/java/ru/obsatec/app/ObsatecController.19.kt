package ru.obsatec.app

import android.content.SharedPreferences
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import livekit.org.webrtc.SurfaceViewRenderer

const val PREF_PENDING_NOTIFICATION_PAYLOAD = "pending_notification_payload"

const val PREF_PENDING_NOTIFICATION_ACTION = "pending_notification_action"

class ObsatecController {
    private var liveKitRoom: Room? = null
    val scope: CoroutineScope = TODO()
    val prefs: SharedPreferences = TODO()
    private val secrets: SecureSecretStore = TODO()
    val api: ObsatecApiClient = TODO()
    private val remoteVideoRenderers: MutableMap<SurfaceViewRenderer, VideoTrack> = TODO()
    val _state: MutableStateFlow<ObsatecUiState> = TODO()

    companion object

    fun attachRemoteVideoRenderer(renderer: SurfaceViewRenderer) {
        // Priority is the call track, then the conference track, then the first conference track.
        // With none, nothing is attached.
        val videoTrack =
            _state.value.call.remoteVideoTrack
                ?: _state.value.conference.remoteVideoTrack
                ?: _state.value.conference.remoteVideoTracks.firstOrNull()
                ?: return
        attachRemoteVideoRenderer(renderer, videoTrack)
    }

    fun attachRemoteVideoRenderer(
        renderer: SurfaceViewRenderer,
        track: VideoTrack,
    ) {
        val previousTrack = remoteVideoRenderers[renderer]
        // Re-attaching the same track is a no-op, so a renderer is never added to a track twice.
        if (previousTrack === track) return

        // A renderer shows one track at a time, so it is detached from the old track before
        // joining the new one.
        previousTrack?.removeRenderer(renderer)
        // A renderer seen for the first time has to be initialised by the room.
        if (previousTrack == null) {
            liveKitRoom?.initVideoRenderer(renderer)
        }
        track.addRenderer(renderer)
        remoteVideoRenderers[renderer] = track
    }

    fun detachRemoteVideoRenderer(renderer: SurfaceViewRenderer) {
        // removeRenderer runs only if the renderer was attached. release runs in every case.
        remoteVideoRenderers.remove(renderer)?.removeRenderer(renderer)
        renderer.release()
    }

    fun handleNotificationPayload(
        payload: String?,
        action: String? = null,
    ) {
        val rawPayload = payload?.trim().orEmpty()
        if (rawPayload.isBlank()) return
        val normalizedAction = action?.trim()?.lowercase().orEmpty()

        // Until the workspace is ready the payload is kept and processed after the session is restored.
        val readyState = _state.value
        if (readyState.loading ||
            readyState.phase != AppPhase.Workspace ||
            readyState.token.isBlank()
        ) {
            // Only one pending payload is kept, so a later notification overwrites an earlier one
            // that was not yet processed.
            prefs.edit()
                .putString(PREF_PENDING_NOTIFICATION_PAYLOAD, rawPayload)
                .putString(PREF_PENDING_NOTIFICATION_ACTION, normalizedAction)
                .apply()
            return
        }

        processNotificationPayload(rawPayload, normalizedAction)
    }

    private fun processNotificationPayload(
        payload: String,
        action: String = "",
    ) {
        val kind = payload.jsonStringValue("kind")
        val channelId = payload.jsonStringValue("channelId")
        val callId = payload.jsonStringValue("callId")
        val messageId = payload.jsonStringValue("messageId")
        var callPayloadRestored = false

        if (!channelId.isNullOrBlank()) {
            openChannel(channelId, messageId)
            // The target message is not in the snapshot yet, so a refresh is requested.
            if (!messageId.isNullOrBlank() &&
                _state.value.snapshot.messages.none { it.id == messageId }
            ) {
                refresh()
            }
        }

        if (kind == "call" || !callId.isNullOrBlank()) {
            if (!_state.value.callSignalingConnected) {
                connectCallSignaling()
            }
            refresh()
            callPayloadRestored = restoreIncomingCallFromPayload(payload, callId)
            // The call action runs after the invite is restored because it returns early when no
            // invite is in state.
            applyNotificationCallAction(action, callId)
            // After 3.5 s, a hint is shown only if the payload could not rebuild the invite and no
            // call has started.
            scope.launch {
                delay(3500)
                val nextState = _state.value
                if (!callPayloadRestored &&
                    nextState.call.phase ==
                    NativeCallPhase.Idle
                ) {
                    _state.update {
                        it.copy(
                            message = "Если звонок ещё активен, он появится автоматически после подключения к серверу.",
                        )
                    }
                }
            }
        }
    }

    private fun restoreIncomingCallFromPayload(
        payload: String,
        callId: String?,
    ): Boolean {
        val normalizedCallId = callId?.takeIf(String::isNotBlank) ?: return false
        val state = _state.value
        val currentUserId = state.currentUserId ?: return false
        // An invite with this id is already shown, so it is not signalled twice.
        if (state.call.invite?.callId == normalizedCallId) return true

        val fromUserId =
            payload.jsonStringValue("fromUserId")
                ?: payload.jsonStringValue("callerUserId")
                ?: return false
        // A payload without a recipient is taken as addressed to the current user. A payload for
        // another user is ignored.
        val toUserId = payload.jsonStringValue("toUserId") ?: currentUserId
        if (toUserId != currentUserId) return false
        // Only "audio" is kept. Any other or missing type becomes "video".
        val type = payload.jsonStringValue("type")?.takeIf { it == "audio" } ?: "video"
        val timestamp = payload.jsonLongValue("timestamp") ?: System.currentTimeMillis()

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
        return true
    }

    private fun applyNotificationCallAction(
        action: String,
        callId: String?,
    ) {
        val normalizedAction = action.trim().lowercase()
        if (normalizedAction !in setOf("accept", "decline")) return

        val invite = _state.value.call.invite ?: return
        // A payload without a callId applies the action to whatever invite is current.
        if (!callId.isNullOrBlank() && invite.callId != callId) return

        if (normalizedAction == "accept") {
            // Accept only records the call id. Decline acts at once.
            _state.update { it.copy(pendingAcceptCallId = invite.callId) }
        } else if (normalizedAction == "decline") {
            declineIncomingCall()
        }
    }

    /**
     * The stored payload is removed before it is processed, so a replay runs at most once even if
     * processing throws.
     */
    private fun consumePendingNotificationPayload() {
        val pendingPayload = prefs.getString(PREF_PENDING_NOTIFICATION_PAYLOAD, "").orEmpty()
        if (pendingPayload.isBlank()) return
        val pendingAction = prefs.getString(PREF_PENDING_NOTIFICATION_ACTION, "").orEmpty()
        prefs.edit()
            .remove(PREF_PENDING_NOTIFICATION_PAYLOAD)
            .remove(PREF_PENDING_NOTIFICATION_ACTION)
            .apply()
        processNotificationPayload(pendingPayload, pendingAction)
    }

    private fun restoreSession() {
        val serverUrl = prefs.getString("server_url", "").orEmpty()
        val token = secrets.getString("session_token")
        val userId = prefs.getString("user_id", "").orEmpty()
        val chatPinOrder = loadChatPinOrder()
        val moreSectionOrder = loadMoreSectionOrder()
        // Without a server URL the app starts at server selection and ignores any token.
        if (serverUrl.isBlank()) {
            _state.update {
                it.copy(
                    phase = AppPhase.Server,
                    chatPinOrder = chatPinOrder,
                    chatMoreSectionOrder = moreSectionOrder,
                )
            }
            return
        }

        _state.update {
            it.copy(
                serverUrl = serverUrl,
                token = token,
                currentUserId = userId.ifBlank { null },
                phase = if (token.isBlank()) AppPhase.Login else AppPhase.Workspace,
                loading = token.isNotBlank(),
                chatPinOrder = chatPinOrder,
                chatMoreSectionOrder = moreSectionOrder,
            )
        }

        if (token.isNotBlank()) {
            scope.launch {
                runCatching {
                    val session = api.session(serverUrl, token)
                    val restoredUserId = session.userId ?: userId
                    val restoredToken = session.token
                    // A missing user id or token from the server is treated as an expired session
                    // and goes to the failure path.
                    if (restoredUserId.isBlank() || restoredToken.isNullOrBlank()) {
                        error("Сессия истекла.")
                    }
                    val snapshot = session.snapshot ?: api.bootstrap(serverUrl, token).snapshot
                    saveSession(serverUrl, session.token ?: token, restoredUserId)
                    _state.update {
                        val nextChatPinOrder =
                            reconcileChatPinOrder(
                                it.chatPinOrder,
                                snapshot.channels,
                                restoredUserId,
                            )
                        // Pin order is persisted only when reconciling against the channels
                        // changed it.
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
                            hasMailPassword = hasStoredMailPassword(serverUrl, restoredUserId),
                            message = null,
                        )
                    }
                    // This runs while loading is still true. processNotificationPayload is called
                    // directly, so the readiness check in handleNotificationPayload cannot defer
                    // the payload a second time.
                    connectRealtimeAndCalls()
                    registerPushToken()
                    // The payload is consumed only after the Workspace state, realtime and call
                    // signaling are in place. On failure it stays stored.
                    consumePendingNotificationPayload()
                }.onFailure { err ->
                    secrets.remove("session_token")
                    prefs.edit().remove("user_id").apply()
                    _state.update {
                        it.copy(
                            phase = AppPhase.Login,
                            token = "",
                            currentUserId = null,
                            message = "Войдите снова: ${readableMessage(err, "сессия недоступна")}",
                        )
                    }
                }
                // Runs after both success and failure, so loading is always cleared.
                setLoading(false)
            }
        }
    }

    private fun connectRealtimeAndCalls() {
        connectRealtime()
        connectCallSignaling()
    }
}
