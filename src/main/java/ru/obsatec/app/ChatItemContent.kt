/*
 * Renders the chat row at a lazy list index from the shared UI state. The row is marked selected
 * when its channel id equals the selected one. Open, pin and notification taps go to the
 * controller for that channel.
 */
package ru.obsatec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ChatItemContent(
    private val items: List<Any>,
    private val state: ObsatecUiState,
    private val editPinnedOrder: Boolean,
    private val controller: ObsatecController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as ChatItem
        // With no current user, the null check yields false, so reordering stays off.
        ChatListItem(
            item,
            state.currentUserId,
            state.snapshot.users,
            item.channel.id == state.selectedChannelId,
            // Reordering applies only to chats pinned by the current user
            editPinnedOrder && (state.currentUserId?.let { item.channel.pinnedBy.contains(it) } ?: false),
            { controller.openChannel(item.channel.id) },
            { controller.toggleChannelPinned(item.channel.id) },
            { controller.toggleChannelNotifications(item.channel.id) },
        )
    }
}
