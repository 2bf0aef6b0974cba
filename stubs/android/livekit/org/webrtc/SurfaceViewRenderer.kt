// Stand-in for LiveKit's WebRTC SurfaceViewRenderer: a SurfaceView that remembers the video track drawn into it.
package livekit.org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import io.livekit.android.room.track.VideoTrack

open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs) {
    var track: VideoTrack? = null
        internal set

    open fun release() {
        track?.removeRenderer(this)
    }
}
