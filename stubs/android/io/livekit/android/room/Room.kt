// Stand-in for the LiveKit SDK Room and its media server: connect/disconnect emit room events; a host injects remote tracks.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.SurfaceViewRenderer
import java.net.URI

class Room {
    // Replays what was emitted before a collector attached (the app starts collecting around connect).
    private val flow = MutableSharedFlow<RoomEvent>(replay = 64, extraBufferCapacity = 64)
    val events = EventListenable(flow)
    val localParticipant = LocalParticipant()
    var state: State = State.DISCONNECTED
        private set
    private val remoteTracks = mutableListOf<Track>()

    enum class State { CONNECTING, CONNECTED, DISCONNECTED }

    /** Accepts ws:// or wss:// with a host and a non-blank token, as the SDK's signal client needs. */
    suspend fun connect(url: String, token: String) {
        state = State.CONNECTING
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri == null || uri.scheme !in setOf("ws", "wss") || uri.host.isNullOrBlank() || token.isBlank()) {
            state = State.DISCONNECTED
            flow.emit(RoomEvent.FailedToConnect())
            throw IllegalArgumentException("Cannot connect to LiveKit at \"$url\"")
        }
        state = State.CONNECTED
        synchronized(connected) { connected.add(this) }
        flow.emit(RoomEvent.Connected())
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) = Unit

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        synchronized(connected) { connected.remove(this) }
        remoteTracks.toList().forEach { unsubscribeRemoteTrack(it) }
        flow.tryEmit(RoomEvent.Disconnected())
    }

    fun release() {
        disconnect()
        localParticipant.release()
    }

    /** Host side: a remote participant's track reaches this room. */
    fun subscribeRemoteTrack(track: Track) {
        remoteTracks.add(track)
        flow.tryEmit(RoomEvent.TrackSubscribed(track))
    }

    /** Host side: a remote participant's track leaves this room. */
    fun unsubscribeRemoteTrack(track: Track) {
        if (remoteTracks.remove(track)) flow.tryEmit(RoomEvent.TrackUnsubscribed(track))
    }

    companion object {
        private val connected = mutableListOf<Room>()

        /** Rooms connected at this moment, for a host that plays the remote side. */
        fun connectedRooms(): List<Room> = synchronized(connected) { connected.toList() }
    }
}
