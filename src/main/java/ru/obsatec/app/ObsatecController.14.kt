package ru.obsatec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The conference recording actions read the current state, call the API in a coroutine
// and publish the results to the state flow.
class ObsatecController {
    private val api = ObsatecApiClient()
    /**
     * SupervisorJob keeps one failed request from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object

    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state

    fun refreshConferenceRecording() {
        val current = _state.value
        // Does nothing when there is no room or the room has no id.
        val roomId = current.conference.room?.id ?: return

        scope.launch {
            // Server URL, token and room id come from the snapshot taken at call time, not from
            // the state when the request runs.
            runCatching { api.getConferenceRecordingStatus(current.serverUrl, current.token, roomId) }
                .onSuccess { recording ->
                    _state.update { it.copy(conference = it.conference.copy(recording = recording)) }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage("Не удалось обновить статус записи.")) }
                }
        }
    }

    fun toggleConferenceRecording() {
        val current = _state.value
        val room = current.conference.room ?: return
        val roomId = room.id ?: return
        // Decided from the snapshot before launching. A null recording or an inactive one means
        // start, and a second tap before the result arrives sees the same snapshot.
        val shouldStop = current.conference.recording?.active == true

        scope.launch {
            _state.update { it.copy(conference = it.conference.copy(isBusy = true)) }
            runCatching {
                if (shouldStop) {
                    api.stopConferenceRecording(current.serverUrl, current.token, roomId)
                } else {
                    api.startConferenceRecording(current.serverUrl, current.token, roomId)
                }
            }
                .onSuccess { recording ->
                    _state.update {
                        // Copies from the latest state, not the snapshot, so changes made while
                        // the request ran are kept. The busy flag is cleared on both outcomes.
                        it.copy(
                            conference = it.conference.copy(
                                recording = recording,
                                isBusy = false
                            )
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            conference = it.conference.copy(isBusy = false),
                            error = error.readableMessage(
                                if (shouldStop) "Не удалось остановить запись."
                                else "Не удалось начать запись."
                            )
                        )
                    }
                }
        }
    }

    fun transcribeConferenceRecording() {
        val current = _state.value
        val roomId = current.conference.room?.id ?: return

        scope.launch {
            _state.update { it.copy(conference = it.conference.copy(isTranscribing = true)) }
            runCatching {
                api.transcribeConferenceRecording(current.serverUrl, current.token, roomId)
            }
                .onSuccess { recording ->
                    _state.update {
                        it.copy(
                            conference = it.conference.copy(
                                recording = recording,
                                isTranscribing = false
                            )
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            conference = it.conference.copy(isTranscribing = false),
                            error = error.readableMessage("Не удалось расшифровать запись.")
                        )
                    }
                }
        }
    }
}
