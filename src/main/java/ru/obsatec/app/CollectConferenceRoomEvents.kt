package ru.obsatec.app

import io.livekit.android.room.Room

/**
 * Same handling as the other room collector; both feed handleRoomEvent.
 */
private suspend fun ObsatecController.collectConferenceRoomEvents(liveKitRoomInstance: Room) {
    liveKitRoomInstance.events.events.collect { event ->
        handleRoomEvent(event)
    }
}
