/*
 * Renders the call row at a lazy list index as a card whose action starts a call with that call's
 * peer.
 */
package ru.obsatec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CallItemContent(
    private val items: List<Any>,
    private val controller: ObsatecController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast fails if the entry is not a CallPreview.
        val call = items[index] as CallPreview
        val peerId = call.peerId
        // No call action when the call has no peer
        CallOverviewCard(
            call,
            peerId?.let { id -> { controller.startCall(id) } },
        )
    }
}
