// Stand-in for the LiveKit SDK LocalParticipant: microphone and camera switches record their state.
package io.livekit.android.room.participant

class LocalParticipant {
    var isMicrophoneEnabled: Boolean = false
        private set
    var isCameraEnabled: Boolean = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        isCameraEnabled = enabled
        return true
    }

    internal fun release() {
        isMicrophoneEnabled = false
        isCameraEnabled = false
    }
}
