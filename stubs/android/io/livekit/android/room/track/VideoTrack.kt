// Stand-in for the LiveKit SDK VideoTrack: keeps the renderers it is drawn into.
package io.livekit.android.room.track

import livekit.org.webrtc.SurfaceViewRenderer

open class VideoTrack(name: String, sid: String = name) : Track(name, sid) {
    private val renderers = mutableListOf<SurfaceViewRenderer>()

    val attachedRenderers: List<SurfaceViewRenderer> get() = renderers.toList()

    fun addRenderer(renderer: SurfaceViewRenderer) {
        if (renderer !in renderers) renderers.add(renderer)
        renderer.track = this
    }

    fun removeRenderer(renderer: SurfaceViewRenderer) {
        renderers.remove(renderer)
        if (renderer.track === this) renderer.track = null
    }
}
