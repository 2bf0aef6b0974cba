package ru.obsatec.app

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.update

suspend fun ObsatecController.toggleConferenceMicrophone(room: Room, muted: Boolean) {
    runCatching {
        // The flag below is written only if this call returns; a failure changes just `error`.
        room.localParticipant.setMicrophoneEnabled(muted)
        _state.update { it.copy(conference = it.conference.copy(micEnabled = !muted)) }
    }
        .onFailure { error -> _state.update { it.copy(error = error.readableMessage("Не удалось переключить микрофон.")) } }
}
