/*
 * Row content that renders one of two fixed labels, chosen by the active flag captured at
 * construction rather than read from shared state.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal class RecordingLabel(private val active: Boolean) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Skips only when the masked value is exactly 16 and the composer reports skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.runComposable {
                Text(
                    text = if (active) "Стоп запись" else "Записать",
                )
            }
        }
    }
}
