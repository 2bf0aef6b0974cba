/*
 * Immutable state of a conference screen; every default describes an idle call before any room is
 * loaded.
 */
package ru.obsatec.app

import io.livekit.android.room.track.VideoTrack

/**
 * Keeps both a single remote video track and a list of them; both start empty.
 */
data class ConferenceUiState(
    val phase: NativeConferencePhase = NativeConferencePhase.Idle,
    val room: ConferenceRoomDto? = null,
    val title: String = "",
    val statusText: String = "",
    val micMuted: Boolean = false,
    val cameraEnabled: Boolean = false,
    val speakerOn: Boolean = false,
    val remoteVideoTrack: VideoTrack? = null,
    val remoteVideoTracks: List<VideoTrack> = emptyList(),
    val recording: ConferenceRecordingStatusDto? = null,
    val recordingBusy: Boolean = false,
    val transcriptionBusy: Boolean = false,
)
