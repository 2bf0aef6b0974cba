package ru.obsatec.app

import android.content.Context

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController private constructor(
    private val appContext: Context,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main keeps state and room
     * fields on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val api = ObsatecApiClient()
    private val callSignaling = CallSignalingClient(appContext, scope)
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()
    private var liveKitRoom: Room? = null
    private var roomEventsJob: Job? = null

    companion object

    private fun handleCallSignal(signal: CallSignal) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        // Signals are ignored until a user is known, and those addressed to another user are
        // dropped.
        if (signal.toUserId != currentUserId) return

        when (signal) {
            is CallSignal.Invite -> handleInviteSignal(signal.invite)
            is CallSignal.InviteAccepted -> {
                val invite = current.call.invite ?: return
                // Acceptance only counts for our own outgoing call with the same callId. A stale
                // or incoming-side accept is ignored.
                if (invite.callId != signal.callId || !current.call.outgoing) return
                // Cancels any deferred busy finish so an accept that arrives after a Busy for this
                // call still connects.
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
                    if (current.call.outgoing) {
                        // For outgoing calls, busy ends the call through a scheduled finish rather
                        // than at once, and a later InviteAccepted cancels it.
                        scheduleBusyFinish(signal.callId)
                    } else {
                        finishCall("Абонент занят")
                    }
                }

            is CallSignal.Hangup ->
                if (current.call.invite?.callId == signal.callId) {
                    finishCall("Звонок завершён")
                }
        }
    }

    private fun handleInviteSignal(invite: CallInviteDto) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        if (invite.toUserId != currentUserId) return

        // Another call or conference is already active: report busy instead of ringing.
        if (current.call.phase != NativeCallPhase.Idle || current.conference.phase != NativeConferencePhase.Idle) {
            callSignaling.sendBusy(invite, currentUserId)
            return
        }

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
                    muted = false,
                    isVideo = invite.type == "video",
                    speakerOn = invite.type == "video",
                ),
            )
        }
        // Sent only after the state is Ringing. Received goes first, then presented.
        callSignaling.sendInviteReceived(invite, currentUserId)
        callSignaling.sendInvitePresented(invite, currentUserId)
    }

    private fun connectLiveKit(invite: CallInviteDto) {
        // serverUrl, token and speakerOn are read once here, so later state changes do not affect
        // this connect attempt.
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        // The peer is whichever side of the invite is not the current user.
        val peerUserId = if (invite.fromUserId == currentUserId) invite.toUserId else invite.fromUserId
        scope.launch {
            // Any failure, including the token request, ends the call as failed.
            runCatching {
                // Drops any previous room so only one is held at a time.
                resetLiveKitRoom()
                // Video calls always start on the speaker.
                val speakerOn = current.call.speakerOn || invite.type == "video"
                setCommunicationAudio(speakerOn)
                val tokenEnvelope = api.createLiveKitToken(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    callId = invite.callId,
                    toUserId = peerUserId,
                    mediaType = invite.type,
                    channelId = invite.channelId,
                )
                val room = LiveKit.create(appContext)
                liveKitRoom = room
                // The collector starts before connect, so a disconnect at any point ends the call.
                roomEventsJob = scope.launch {
                    room.events.collect { event ->
                        if (event is RoomEvent.Disconnected) {
                            finishCall("Звонок завершён")
                        }
                    }
                }
                room.connect(resolveLiveKitUrl(current.serverUrl, tokenEnvelope.url), tokenEnvelope.token)
                room.localParticipant.setMicrophoneEnabled(true)
                room.localParticipant.setCameraEnabled(invite.type == "video")
                _state.update {
                    it.copy(
                        call = it.call.copy(
                            phase = NativeCallPhase.Connected,
                            statusText = "Звонок идёт",
                            muted = false,
                            isVideo = invite.type == "video",
                            speakerOn = speakerOn,
                        ),
                    )
                }
            }.onFailure { error ->
                finishCall(error.readableMessage("Не удалось подключить звонок."), failed = true)
            }
        }
    }

}
