// Stand-in for the LiveKit SDK Track: a named media track of a participant.
package io.livekit.android.room.track

open class Track(val name: String, val sid: String = name)
