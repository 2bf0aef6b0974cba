/*
 * Returns a row label that shows three dots while marketplaceLoading is true and the refresh
 * wording otherwise.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun UpdateButtonLabel(
    state: ObsatecUiState,
): @Composable RowScope.() -> Unit = {
    Text(text = if (state.marketplaceLoading) "..." else "Обновить")
}
