/*
 * Renders the material row at a lazy list index and passes that material to the open callback when
 * the row is tapped.
 */
package ru.obsatec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MaterialItemContent(
    private val items: List<Any>,
    private val openMaterial: (MaterialPreview) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val material = items[index] as MaterialPreview
        MaterialListItem(material, { openMaterial(material) })
    }
}
