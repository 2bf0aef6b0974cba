// Stand-in for the LiveKit SDK RoomEvent: the room events the app handles.
package io.livekit.android.events

import io.livekit.android.room.track.Track

sealed class RoomEvent {
    class Connected : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    class Disconnected : RoomEvent()
    class FailedToConnect : RoomEvent()
}
