package ru.obsatec.app

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.update

suspend fun ObsatecController.toggleConferenceCamera(room: Room, enabled: Boolean) {
    runCatching {
        // Conference state changes only after this call returns; on failure only `error` is set.
        room.localParticipant.setCameraEnabled(!enabled)
        _state.update { it.copy(conference = it.conference.copy(cameraEnabled = !enabled)) }
    }
        .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить камеру.")) } }
}
