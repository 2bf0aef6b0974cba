// Stand-in for the LiveKit SDK RoomEvent: the room events the app handles.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
    class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)
}
