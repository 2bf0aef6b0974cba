package ru.obsatec.app

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.update

suspend fun ObsatecController.toggleMicrophone(room: Room, muted: Boolean) {
    runCatching {
        // An exception here skips the state update below and is reported through `error`.
        room.localParticipant.setMicrophoneEnabled(muted)
        _state.update { it.copy(call = it.call.copy(micEnabled = !muted)) }
    }
        .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить микрофон.")) } }
}
