package ru.obsatec.app

import io.livekit.android.room.Room

/**
 * Suspends while the room emits; events are handled one at a time.
 */
private suspend fun ObsatecController.collectRoomEvents(room: Room) {
    room.events.events.collect { event ->
        handleRoomEvent(event)
    }
}
