package ru.obsatec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * active is fixed per instance; changing the text needs a new object.
 */
internal class RecordingLabel(private val active: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (active) "Стоп запись" else "Записать",
        )
    }
}
