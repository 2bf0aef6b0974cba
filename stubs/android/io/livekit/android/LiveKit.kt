// Stand-in for the LiveKit Android SDK entry point: creates a Room of the in-process media server stand-in.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
