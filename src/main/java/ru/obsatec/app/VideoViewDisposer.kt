/*
 * Disposal step for a VideoView held in Compose state. It stops playback on any stored view and
 * ignores anything thrown, then clears the state so the view is no longer referenced.
 */
package ru.obsatec.app

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VideoViewDisposer(
    private val scope: DisposableEffectScope,
    private val videoView: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            this.videoView.value?.stopPlayback()
        } catch (e: Throwable) {
            // Failures while stopping playback are ignored
        }
        this.videoView.value = null
    }
}
