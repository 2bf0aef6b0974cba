/*
 * Adds one lazy-list item per pair of section key and label: a fixed-width column holding a chip,
 * plus two buttons while editSectionOrder is true. The chip reads and writes the shared section
 * state. The buttons pass the item's key with -1 or 1 to controller.moveMoreSection. Both states
 * are read inside the item, so changing either one recomposes it.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One chip per section; while the order is being edited, each chip gets buttons to move it.
internal fun LazyListScope.moreSectionChips(
    items: List<Pair<String, String>>,
    section: MutableState<String>,
    editSectionOrder: MutableState<Boolean>,
    controller: ObsatecController,
) {
    // No key is given, so items are identified by position, and every item gets the null content
    // type from DefaultContentType.
    this.items(
        count = items.size,
        contentType = ContentTypeLookup(items, DefaultContentType),
    ) { index ->
        val item = items.get(index)
        // These sections get a wider chip.
        val chipWidth = when (item.first) {
            "calendar", "marketplace", "conferences" -> 118.dp
            else -> 92.dp
        }
        Column(modifier = Modifier.width(chipWidth)) {
            // The chip is selected when the stored section equals this item's key. Clicking stores
            // that key, so tapping the calendar pair sets section to "calendar".
            FilterChipText(
                item.second,
                section.value == item.first,
                Modifier.fillMaxWidth(),
                { section.value = item.first },
            )
            if (editSectionOrder.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each button has weight 1f, so the two split the chip width evenly after the
                    // 4 dp gap.
                    TextButton(
                        onClick = { controller.moveMoreSection(item.first, -1) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("←")
                    }
                    TextButton(
                        onClick = { controller.moveMoreSection(item.first, 1) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("→")
                    }
                }
            }
        }
    }
}
