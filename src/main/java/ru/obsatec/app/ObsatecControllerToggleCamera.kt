package ru.obsatec.app

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.update

/**
 * `enabled` is the current state, so the camera is switched to its opposite.
 */
suspend fun ObsatecController.toggleCamera(room: Room, enabled: Boolean) {
    runCatching {
        room.localParticipant.setCameraEnabled(!enabled)
        _state.update { it.copy(call = it.call.copy(cameraEnabled = !enabled)) }
    }
        .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить камеру.")) } }
}
