package ru.obsatec.app

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/*
 * Conference handling: joining a room, leaving it, and toggling microphone,
 * camera and speaker.
 */
class ObsatecController internal constructor(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val api: ObsatecApiClient,
    private val _state: MutableStateFlow<ObsatecUiState>,
) {
    private var liveKitRoom: Room? = null
    private var roomEventsJob: Job? = null

    /**
     * Only one call or conference may be active; the Connecting state is set before the coroutine
     * starts, so a second join is rejected at the phase check.
     */
    fun joinConferenceRoom(roomId: String, video: Boolean) {
        val current = _state.value
        // An id not in the snapshot returns silently, with no notice.
        val room = current.snapshot.conferenceRooms.firstOrNull { it.id == roomId } ?: return
        if (current.call.phase != NativeCallPhase.Idle) {
            _state.update { it.copy(notice = "Сначала завершите текущий звонок.") }
            return
        }
        if (current.conference.phase != NativeConferencePhase.Idle) {
            _state.update { it.copy(notice = "Конференция уже открыта.") }
            return
        }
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
        scope.launch {
            runCatching {
                resetLiveKitRoom()
                setCommunicationAudio(video)
                // serverUrl and token come from the state read at call time, not the state at
                // launch time.
                val envelope = api.createConferenceLiveKitToken(current.serverUrl, current.token, roomId)
                val conference = envelope.conference
                val liveRoom = LiveKit.create(appContext)
                // Stored before connect, so the toggles reach this room and a failed connect still
                // leaves it for teardown.
                liveKitRoom = liveRoom
                // Forward the room's events to the controller while the room lives.
                roomEventsJob = scope.launch {
                    liveRoom.events.collect { event -> handleRoomEvent(liveRoom, event) }
                }
                liveRoom.connect(resolveLiveKitUrl(current.serverUrl, envelope.url), envelope.token)
                liveRoom.localParticipant.setMicrophoneEnabled(true)
                liveRoom.localParticipant.setCameraEnabled(video)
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
                        _state.update { it.copy(conference = it.conference.copy(recordingStatus = status)) }
                    }
            }.onFailure { error ->
                finishConference(error.readableMessage("Не удалось подключиться к конференции."), true)
            }
        }
    }

    fun leaveConferenceRoom() {
        finishConference("Конференция завершена")
    }

    fun toggleConferenceMicrophone() {
        val room = liveKitRoom ?: return
        val currentlyMuted = _state.value.conference.micMuted
        scope.launch {
            // The mute flag is passed as "enabled": a muted mic turns on, an unmuted one turns
            // off.
            room.localParticipant.setMicrophoneEnabled(currentlyMuted)
            _state.update { it.copy(conference = it.conference.copy(micMuted = !currentlyMuted)) }
        }
    }

    fun toggleConferenceCamera() {
        val room = liveKitRoom ?: return
        val currentlyEnabled = _state.value.conference.cameraEnabled
        scope.launch {
            room.localParticipant.setCameraEnabled(!currentlyEnabled)
            _state.update { it.copy(conference = it.conference.copy(cameraEnabled = !currentlyEnabled)) }
        }
    }

    fun toggleConferenceSpeaker() {
        val nextValue = !_state.value.conference.speakerOn
        // Applied at once, outside the coroutine, so audio routing changes before the state does.
        setCommunicationAudio(nextValue)
        _state.update { it.copy(conference = it.conference.copy(speakerOn = nextValue)) }
    }

    companion object
}
