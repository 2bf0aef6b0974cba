package ru.obsatec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController {
    /**
     * SupervisorJob keeps one failed request from cancelling the others, and Main.immediate
     * applies state updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api = ObsatecApiClient()
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    companion object

    fun editMessage(messageId: String, content: String, tagsText: String?, isConfidential: Boolean?) {
        // The state is read once, before launching, so the request uses the server URL and token
        // current at call time.
        val current = _state.value
        val message = current.snapshot.messages.firstOrNull { it.id == messageId }
        // Polls may be saved with empty text; other messages need content.
        if (content.trim().isBlank() && message?.type != "poll") return
        // A null tagsText keeps the message's existing tags; an unknown message then gets none.
        val tags = tagsText?.normalizeTagInput() ?: message?.tags.orEmpty()
        scope.launch {
            runCatching {
                // A null isConfidential falls back to the message's current flag, or null if the
                // message is not in the snapshot.
                api.updateMessage(
                    current.serverUrl,
                    current.token,
                    messageId,
                    content,
                    tags,
                    isConfidential ?: message?.isConfidential
                )
            }.onSuccess { updated ->
                _state.update { state ->
                    state.copy(snapshot = state.snapshot.copy(messages = state.snapshot.messages.upsert(updated) { it.id }))
                }
            }.onFailure {
                _state.update { state -> state.copy(error = it.readableMessage("Не удалось отредактировать сообщение.")) }
            }
        }
    }

    fun deleteMessage(messageId: String) {
        val current = _state.value
        scope.launch {
            runCatching {
                // The returned message is merged back by id, not removed from the list.
                api.deleteMessage(current.serverUrl, current.token, messageId)
            }.onSuccess { deleted ->
                _state.update { state ->
                    state.copy(snapshot = state.snapshot.copy(messages = state.snapshot.messages.upsert(deleted) { it.id }))
                }
            }.onFailure {
                _state.update { state -> state.copy(error = it.readableMessage("Не удалось удалить сообщение.")) }
            }
        }
    }

    fun transcribeAttachment(messageId: String, attachmentId: String) {
        val current = _state.value
        scope.launch {
            setLoading(true)
            runCatching {
                api.transcribeAttachment(current.serverUrl, current.token, messageId, attachmentId)
            }.onSuccess { updated ->
                _state.update { state ->
                    state.copy(snapshot = state.snapshot.copy(messages = state.snapshot.messages.upsert(updated) { it.id }))
                }
            }.onFailure {
                _state.update { state -> state.copy(error = it.readableMessage("Не удалось расшифровать голосовое сообщение.")) }
            }
            // Runs after both success and failure, because runCatching absorbs the error.
            setLoading(false)
        }
    }

}
