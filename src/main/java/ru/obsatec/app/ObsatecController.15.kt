package ru.obsatec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(
    private val scope: CoroutineScope,
    private val api: ObsatecApiClient,
    private val _state: MutableStateFlow<ObsatecUiState>,
) {
    val state: StateFlow<ObsatecUiState> = _state
    companion object

    fun createChannel(
        name: String,
        description: String,
        isPrivate: Boolean,
        members: List<String>,
    ) {
        // The request uses the server URL and token read here, at call time, not values set while
        // it runs.
        val snapshot = state.value
        if (name.trim().isBlank()) {
            _state.update { it.copy(errorMessage = "Введите название канала.") }
            return
        }
        scope.launch {
            setLoading(true)
            runCatching {
                api.createChannel(
                    serverUrl = snapshot.serverUrl,
                    token = snapshot.token,
                    name = name,
                    description = description,
                    isPrivate = isPrivate,
                    memberIds = members,
                )
            }.onSuccess { channel ->
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(channels = upsert(it.snapshot.channels, channel) { item -> item.id }),
                        selectedChannelId = channel.id,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось создать канал.")) }
            }
            // runCatching catches the failure, so loading is cleared on success and on error.
            setLoading(false)
        }
    }

    fun updateSelectedChannel(
        name: String,
        description: String,
        members: List<String>,
    ) {
        val snapshot = state.value
        val current = snapshot.selectedChannel ?: return
        val creatorId = snapshot.currentUserId ?: return
        // The creator is always added to the members; distinct() drops duplicates, so [u1, u1]
        // with creator u2 becomes [u1, u2].
        val editableMemberIds = (members + creatorId).distinct()
        // Admins who are no longer members are dropped, but the creator is kept. If no admin is
        // left, the creator becomes the only admin.
        val adminIds = current.admins.filter { it in editableMemberIds || it == creatorId }.ifEmpty { listOf(creatorId) }
        // A blank name keeps the current name. A blank description is sent as empty.
        val update = current.copy(
            name = name.trim().ifBlank { current.name },
            description = description.trim(),
            members = editableMemberIds,
            admins = adminIds,
        )
        scope.launch {
            setLoading(true)
            runCatching {
                api.updateChannel(snapshot.serverUrl, snapshot.token, update)
            }.onSuccess { channel ->
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(channels = upsert(it.snapshot.channels, channel) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось обновить канал.")) }
            }
            setLoading(false)
        }
    }

    fun toggleSelectedChannelPin() {
        val snapshot = state.value
        val channelId = snapshot.selectedChannelId ?: return
        scope.launch {
            runCatching {
                api.toggleChannelPin(snapshot.serverUrl, snapshot.token, channelId)
            }.onSuccess { channel ->
                _state.update {
                    val updatedChannels = upsert(it.snapshot.channels, channel) { item -> item.id }
                    val updatedOrder = reconcileChatPinOrder(it.chatPinOrder, updatedChannels, it.currentUserId)
                    // MutableStateFlow.update can rerun this lambda when writes contend, so the
                    // save may run more than once for one toggle.
                    saveChatPinOrder(updatedOrder)
                    it.copy(
                        snapshot = it.snapshot.copy(channels = updatedChannels),
                        chatPinOrder = updatedOrder,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось закрепить чат.")) }
            }
        }
    }

    fun movePinnedChat(channelId: String, direction: Int) {
        val snapshot = state.value
        val userId = snapshot.currentUserId ?: return
        // The order is reconciled with the current channels before the lookup. An id that is not
        // pinned returns with no change.
        val order = reconcileChatPinOrder(snapshot.chatPinOrder, snapshot.snapshot.channels, userId)
        val from = order.indexOf(channelId)
        if (from < 0) return
        // Out-of-range moves are clamped. With 3 items, from 0 and direction -1 gives to 0, which
        // returns.
        val to = (from + direction).coerceIn(0, order.lastIndex)
        if (from == to) return
        val moved = order.toMutableList().apply {
            // This moves one item and shifts the rest: [a, b, c] from 0 to 2 gives [b, c, a].
            add(to, removeAt(from))
        }
        saveChatPinOrder(moved)
        _state.update { it.copy(chatPinOrder = moved) }
    }

    fun moveMoreSection(sectionId: String, direction: Int) {
        val order = reconcileMoreSectionOrder(state.value.moreSectionOrder)
        val from = order.indexOf(sectionId)
        if (from < 0) return
        val to = (from + direction).coerceIn(0, order.lastIndex)
        if (from == to) return
        val moved = order.toMutableList().apply {
            add(to, removeAt(from))
        }
        saveMoreSectionOrder(moved)
        _state.update { it.copy(moreSectionOrder = moved) }
    }

}
