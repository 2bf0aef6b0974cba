/*
 * Draws one lazy-list row as a full-width, 180 dp conference tile for a remote video track.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.livekit.android.room.track.VideoTrack

@Composable
internal fun LazyItemScope.RemoteTrackItemContent(
    items: List<Any?>,
    index: Int,
    controller: ObsatecController,
    tracks: List<Any?>
) {
    // Items must hold only VideoTrack entries for this cast to succeed; a track that is third in
    // tracks is labelled 3 wherever it sits in items.
    val track = items[index] as VideoTrack
    // Participants are numbered by their position in the full track list
    RemoteConferenceVideoTile(
        controller,
        track,
        "Участник ${tracks.indexOf(track) + 1}",
        Modifier
            .fillMaxWidth()
            .height(180.dp)
    )
}
