package ru.obsatec.app

import android.media.AudioManager
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(
    private val scope: CoroutineScope,
    private val audioManager: AudioManager,
    private val _state: MutableStateFlow<ObsatecUiState>,
    private val state: StateFlow<ObsatecUiState>,
) {
    private var busyFinishJob: Job? = null

    private fun scheduleBusyFinish(callId: String) {
        // Keeps at most one pending busy timer, so an older call's timer cannot fire during a
        // newer call.
        clearPendingBusyFinish()
        busyFinishJob = scope.launch {
            delay(2_500L)
            val current = _state.value
            // Only ends the call if it is still the same outgoing invite; an answered call or a
            // newer invite must survive the delay.
            if (current.call.outgoing && current.call.invite?.callId == callId) {
                finishCall("Абонент занят")
            }
        }
    }

    private fun clearPendingBusyFinish() {
        busyFinishJob?.cancel()
        busyFinishJob = null
    }

    private fun handleRoomEvent(event: RoomEvent) {
        // While a conference is connecting or connected, room events belong to it, and the return
        // below keeps the call branch from also reacting.
        if (_state.value.conference.phase in setOf(NativeConferencePhase.Connecting, NativeConferencePhase.Connected)) {
            when (event) {
                is RoomEvent.Connected -> _state.update {
                    it.copy(
                        conference = it.conference.copy(
                            phase = NativeConferencePhase.Connected,
                            status = "Конференция идёт",
                        ),
                    )
                }
                is RoomEvent.TrackSubscribed -> {
                    val track = event.track
                    if (track is VideoTrack) {
                        _state.update {
                            val tracks = it.conference.remoteVideoTracks.withTrack(track)
                            // The displayed track stays the first one subscribed; later tracks are
                            // only added to the list.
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
                    val track = event.track
                    if (track is VideoTrack) {
                        _state.update {
                            val tracks = it.conference.remoteVideoTracks.withoutTrack(track)
                            // Identity check: if the displayed track left, show the first
                            // remaining one, or null when none remain.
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
            return
        }
        when (event) {
            is RoomEvent.Connected -> _state.update {
                it.copy(call = it.call.copy(phase = NativeCallPhase.Connected, status = "Звонок идёт"))
            }
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) _state.update { it.copy(call = it.call.copy(remoteVideoTrack = track)) }
            }
            is RoomEvent.TrackUnsubscribed -> {
                val track = event.track
                // Another track unsubscribing leaves the displayed one in place.
                if (track is VideoTrack && _state.value.call.remoteVideoTrack === track) _state.update { it.copy(call = it.call.copy(remoteVideoTrack = null)) }
            }
            is RoomEvent.Disconnected -> {
                // Ignored once the call is already Ended or Failed, so a disconnect caused by
                // finishCall does not finish it twice.
                if (_state.value.call.phase in setOf(NativeCallPhase.Connected, NativeCallPhase.Connecting)) finishCall("Соединение завершено")
            }
            is RoomEvent.FailedToConnect -> finishCall("Не удалось подключиться к LiveKit", failed = true)
            else -> Unit
        }
    }

    private fun finishConference(status: String, failed: Boolean = false) {
        // Captured now for the same reason as in finishCall.
        val conferenceId = _state.value.conference.room?.id
        scope.launch {
            resetLiveKitRoom()
            resetCommunicationAudio()
            _state.update {
                it.copy(
                    conference = it.conference.copy(
                        phase = if (failed) NativeConferencePhase.Failed else NativeConferencePhase.Ended,
                        status = status,
                        remoteVideoTrack = null,
                        remoteVideoTracks = emptyList(),
                    ),
                )
            }
            delay(1_500L)
            // Clear the conference only if no other room has been joined meanwhile
            _state.update { current ->
                if (current.conference.room?.id == conferenceId) current.copy(conference = ConferenceUiState()) else current
            }
        }
    }

    private fun finishCall(status: String, failed: Boolean = false) {
        // Captured before the coroutine so the delayed clear compares against the call being
        // finished, not a later one.
        val callId = _state.value.call.invite?.callId
        // A finished call must not be ended again by a busy timer.
        clearPendingBusyFinish()
        scope.launch {
            resetLiveKitRoom()
            resetCommunicationAudio()
            _state.update {
                it.copy(
                    call = it.call.copy(
                        phase = if (failed) NativeCallPhase.Failed else NativeCallPhase.Ended,
                        status = status,
                        remoteVideoTrack = null,
                    ),
                )
            }
            // Keeps the Ended/Failed status visible for 1.5 s before the state resets.
            delay(1_500L)
            // Clear the call only if no other call has started meanwhile
            _state.update { current ->
                if (current.call.invite?.callId == callId) current.copy(call = CallUiState()) else current
            }
        }
    }

    companion object

    /**
     * Only a relative value parses serverUrl, so only that path can throw.
     */
    @Throws(URISyntaxException::class)
    private fun resolveLiveKitUrl(serverUrl: String, value: String): String {
        val trimmed = value.trim().ifBlank { "/livekit" }
        if (trimmed.startsWith("wss://", ignoreCase = true) || trimmed.startsWith("ws://", ignoreCase = true)) return trimmed
        if (trimmed.startsWith("https://", ignoreCase = true)) return "wss://${trimmed.substringAfter("https://")}"
        if (trimmed.startsWith("http://", ignoreCase = true)) return "ws://${trimmed.substringAfter("http://")}"
        // A relative path is resolved against the API server's host and port
        val server = URI(serverUrl)
        val scheme = if (server.scheme == "https") "wss" else "ws"
        // URI reports -1 when no port is given, so none is appended.
        val port = if (server.port >= 0) ":${server.port}" else ""
        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return "$scheme://${server.host}$port$path"
    }

    private fun setCommunicationAudio(speakerOn: Boolean) {
        // Audio routing failures are swallowed so call setup and teardown continue.
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speakerOn
        }
    }

    private fun resetCommunicationAudio() {
        runCatching {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

}
