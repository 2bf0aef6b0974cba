package ru.obsatec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer

class ChatPaneMessageItemContent(
    private val items: List<Any?>,
    private val state: ObsatecUiState,
    private val controller: ObsatecController,
    private val threadReplyCounts: Map<String, Int>,
    private val tabletPane: Boolean,
    private val threadRoot: MutableState<MessageDto?>,
    private val selectedMessage: MutableState<MessageDto?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val composer = currentComposer
        // Every item must be a MessageDto; any other element fails this cast.
        val msg = items[index] as MessageDto
        // Must stay paired with the final endReplaceGroup on every path.
        composer.startReplaceGroup(2111905512)
        // Null when replyToId is absent or that message is not in the snapshot; scans all messages
        // for each row.
        val replyTo =
            msg.replyToId?.let { id ->
                state.snapshot.messages.firstOrNull { candidate -> candidate.id == id }
            }
        val author = state.snapshot.users[msg.userId]
        val isOwn = msg.userId == state.currentUserId
        val currentUser = state.currentUser
        val snapshotUsers = state.snapshot.users
        val baseUrl = state.serverUrl
        // Messages without replies have no entry and count as zero.
        val threadCount = threadReplyCounts[msg.id] ?: 0
        val isFocused = msg.id == state.focusedMessageId
        val isTablet = tabletPane
        // Click handlers are kept across recompositions until the message or its state holder changes.
        composer.startReplaceGroup(-1633490746)
        // The non-short-circuit or keeps both checks running, so each always uses its slot;
        // changedInstance renews the handler even for an equal but new message.
        val threadRootChanged = composer.changed(threadRoot) or composer.changedInstance(msg)
        var threadRootAction = composer.rememberedValue()
        if (threadRootChanged || threadRootAction === Composer.Empty) {
            threadRootAction = ThreadRootClickAction(msg, threadRoot)
            composer.updateRememberedValue(threadRootAction)
        }
        @Suppress("UNCHECKED_CAST")
        val onThreadRootClick = threadRootAction as () -> Unit
        composer.endReplaceGroup()
        // Same key as the group above; the two are told apart only by their order.
        composer.startReplaceGroup(-1633490746)
        val selectedChanged = composer.changed(selectedMessage) or composer.changedInstance(msg)
        var selectAction = composer.rememberedValue()
        if (selectedChanged || selectAction === Composer.Empty) {
            selectAction = SelectMessageClickAction(msg, selectedMessage)
            composer.updateRememberedValue(selectAction)
        }
        @Suppress("UNCHECKED_CAST")
        val onSelectMessage = selectAction as () -> Unit
        composer.endReplaceGroup()
        MessageBubble(
            msg,
            replyTo,
            author,
            isOwn,
            currentUser,
            snapshotUsers,
            controller,
            baseUrl,
            threadCount,
            isFocused,
            isTablet,
            onThreadRootClick,
            onSelectMessage,
        )
        composer.endReplaceGroup()
    }
}
