/*
 * Row content that renders one of two fixed text labels, chosen by the conference speakerOn flag
 * read on each call.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal class SpeakerLabel(private val conference: ConferenceUiState) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Skips only when changed masked by 0x11 is exactly 16 (for example changed = 0x10) and
        // the composer reports skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.runComposable {
                Text(
                    text = if (conference.speakerOn) "Динамик вкл." else "Динамик",
                )
            }
        }
    }
}
