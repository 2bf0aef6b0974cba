/*
 * Holds the call screen's state as one immutable value; the defaults describe an idle call with no
 * invite, peer or remote video.
 */
package ru.obsatec.app

import io.livekit.android.room.track.VideoTrack

/**
 * Changes are made with copy, and equality compares every field, the remote video track included.
 */
data class CallUiState(
  val phase: NativeCallPhase = NativeCallPhase.Idle,
  val invite: CallInviteDto? = null,
  /** Исходящий вызов инициировал текущий пользователь. */
  val outgoing: Boolean = false,
  val peerUserId: String? = null,
  val title: String = "",
  val statusText: String = "",
  val micMuted: Boolean = false,
  val cameraEnabled: Boolean = false,
  val speakerOn: Boolean = false,
  val remoteVideoTrack: VideoTrack? = null,
)
