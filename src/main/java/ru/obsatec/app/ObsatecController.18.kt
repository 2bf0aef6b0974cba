package ru.obsatec.app

import android.content.Context
import io.livekit.android.room.Room
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(
    private val context: Context
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api = ObsatecApiClient()
    /**
     * The application context is used so that no activity context is held.
     */
    private val callSignaling = CallSignalingClient(context.applicationContext)

    private var liveKitRoom: Room? = null

    private val _state = MutableStateFlow(loadInitialState())
    val state: StateFlow<ObsatecUiState> = _state

    fun startDirectChat(peerUserId: String) {
        // Server URL and token are read from the state as it is before the coroutine starts.
        val current = _state.value
        scope.launch {
            setLoading(true)
            try {
                val channel = api.ensureDirectChannel(current.serverUrl, current.token, peerUserId)
                _state.update {
                    it.copy(
                        selectedChannelId = channel.id,
                        snapshot = it.snapshot.copy(
                            channels = upsert(it.snapshot.channels, channel) { item -> item.id }
                        )
                    )
                }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(error = readableMessage(error, "Не удалось открыть личный чат."))
                }
            }
            // Errors are caught above, so loading is cleared on both success and failure.
            setLoading(false)
        }
    }

    /**
     * Starts a call in the selected channel: a direct call to the peer for DM
     * channels, a channel conference for any other channel type.
     */
    fun startCall(video: Boolean) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val channel = current.selectedChannel ?: return
        // Non-DM channels skip the call and conference checks below; startChannelConference
        // repeats them with its own messages.
        if (channel.type != "DM") {
            startChannelConference(channel, video)
            return
        }
        if (current.call.phase != NativeCallPhase.Idle) {
            _state.update { it.copy(error = "Другой звонок уже выполняется.") }
            return
        }
        if (current.conference.phase != NativeConferencePhase.Idle) {
            _state.update { it.copy(error = "Сначала завершите конференцию.") }
            return
        }

        // The peer is the first member who is not the current user. A channel listing only the
        // current user yields null and ends in the error below.
        val peerUserId = channel.members.firstOrNull { it != currentUserId }
        if (peerUserId.isNullOrBlank()) {
            _state.update { it.copy(error = "Не удалось определить собеседника.") }
            return
        }

        // The call id combines the current millis with a random UUID. createdAt reads the clock
        // again, so it can differ slightly from the millis in the id.
        val invite = CallInviteDto(
            callId = "android-call-${System.currentTimeMillis()}-${UUID.randomUUID()}",
            callerUserId = currentUserId,
            calleeUserId = peerUserId,
            type = if (video) "video" else "audio",
            createdAt = System.currentTimeMillis(),
            channelId = channel.id
        )

        clearPendingBusyFinish()
        _state.update {
            it.copy(
                call = CallUiState(
                    phase = NativeCallPhase.Calling,
                    invite = invite,
                    outgoing = true,
                    peerUserId = peerUserId,
                    peerName = current.snapshot.users[peerUserId]?.displayName() ?: "Звонок",
                    statusText = if (video) "Видеозвонок..." else "Аудиозвонок...",
                    micMuted = false,
                    cameraEnabled = video,
                    speakerOn = video
                )
            )
        }
        // State is set to Calling before the invite is sent, so the call is already in the Calling
        // phase when the invite goes out.
        callSignaling.sendInvite(invite)
    }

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

        scope.launch {
            setLoading(true)
            runCatching {
                // Reuse an active room of this channel before creating a new one.
                val existing = current.snapshot.conferenceRooms.firstOrNull { room ->
                    room.channelId == channel.id && room.status != "archived"
                }
                // An existing non-archived room is reused without an API call, but it is still
                // upserted below like a newly created one.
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
                // Join runs after the upsert, so the room is already in the snapshot.
                joinConferenceRoom(room.id, video)
            }.onFailure { error ->
                _state.update {
                    it.copy(error = readableMessage(error, "Не удалось начать групповой звонок."))
                }
            }
            setLoading(false)
        }
    }

    fun acceptIncomingCall() {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val invite = current.call.invite ?: return
        // Accepted is sent before connecting. Camera and speaker start on only for video invites.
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
        connectLiveKit(invite)
    }

    fun declineIncomingCall() {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val invite = current.call.invite ?: return
        callSignaling.sendDeclined(invite, currentUserId)
        finishCall("Звонок отклонён")
    }

    fun endCurrentCall(reason: String = "local-hangup") {
        val current = _state.value
        // If the user, invite or peer is missing, nothing is sent and finishCall is not reached.
        val currentUserId = current.currentUserId ?: return
        val invite = current.call.invite ?: return
        val peerUserId = current.call.peerUserId ?: return
        callSignaling.sendHangup(invite, currentUserId, peerUserId, reason)
        finishCall("Звонок завершён")
    }

    fun toggleMicrophone() {
        // Without a connected LiveKit room, the toggle does nothing.
        val room = liveKitRoom ?: return
        // The new mic state is the inverse of micMuted. State changes only after the SDK call
        // succeeds, so on failure the flag keeps its old value.
        val enabled = !_state.value.call.micMuted
        scope.launch {
            runCatching {
                room.localParticipant.setMicrophoneEnabled(enabled = enabled)
                _state.update { state ->
                    state.copy(call = state.call.copy(micMuted = !enabled))
                }
            }.onFailure { error ->
                _state.update { state ->
                    state.copy(error = readableMessage(error, "Не удалось переключить микрофон."))
                }
            }
        }
    }

    fun toggleCamera() {
        val room = liveKitRoom ?: return
        val enabled = !_state.value.call.cameraEnabled
        scope.launch {
            runCatching {
                room.localParticipant.setCameraEnabled(enabled = enabled)
                _state.update { state ->
                    state.copy(call = state.call.copy(cameraEnabled = enabled))
                }
            }.onFailure { error ->
                _state.update { state ->
                    state.copy(error = readableMessage(error, "Не удалось переключить камеру."))
                }
            }
        }
    }

    fun toggleCallSpeaker() {
        // The speaker toggle works without a room. The audio route is switched before the flag is
        // stored.
        val speakerOn = !_state.value.call.speakerOn
        setCommunicationAudio(speakerOn)
        _state.update { state ->
            state.copy(call = state.call.copy(speakerOn = speakerOn))
        }
    }

    companion object

}
