package ru.obsatec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MicMutedLabel(private val conference: ConferenceUiState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The text reads the captured conference, so it changes only with a new instance.
        Text(
            text = if (conference.micMuted) "Микрофон" else "Выкл. микр.",
        )
    }
}
