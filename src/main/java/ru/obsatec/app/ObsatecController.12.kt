package ru.obsatec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(
    private val scope: CoroutineScope,
    private val api: ObsatecApiClient
) {
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    companion object

    fun askAiBot() {
        // The state is read once here, so the request uses the prompt, server and token as they
        // were when it was asked, even if they change while it runs.
        val current = _state.value
        val cleanPrompt = current.aiPrompt.trim()
        if (cleanPrompt.isBlank()) {
            _state.update { it.copy(error = "Введите вопрос для AI-бота.") }
            return
        }
        // Without a server or token the call returns quietly and sets no error, unlike an empty
        // prompt.
        if (current.serverUrl.isBlank() || current.token.isBlank()) {
            return
        }
        scope.launch {
            // A new request clears any earlier error so a stale message is not shown next to the
            // answer.
            _state.update { it.copy(aiLoading = true, error = null) }
            runCatching {
                api.askAiBot(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    prompt = cleanPrompt,
                    context = buildAiContext(current)
                )
            }.onSuccess { response ->
                _state.update {
                    it.copy(
                        aiResponse = response.text.trim(),
                        // Fall back to the provider id when no display name is given
                        aiProviderName = response.providerName.ifBlank { response.providerId },
                        aiLoading = false
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        aiLoading = false,
                        error = readableMessage(error, "Не удалось получить ответ AI-бота.")
                    )
                }
            }
        }
    }

    fun refreshConferences() {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) {
            return
        }
        scope.launch {
            setLoading(true)
            runCatching {
                api.listConferences(
                    serverUrl = current.serverUrl,
                    token = current.token
                )
            }.onSuccess { response ->
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(conferenceRooms = response.rooms)
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        error = readableMessage(error, "Не удалось обновить конференции.")
                    )
                }
            }
            // Runs after either outcome, so the loading flag is cleared on failure too.
            setLoading(false)
        }
    }

    fun createConferenceRoom(title: String, channelId: String?) {
        val current = _state.value
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) {
            _state.update { it.copy(error = "Введите название конференции.") }
            return
        }
        scope.launch {
            setLoading(true)
            runCatching {
                api.createConference(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    title = cleanTitle,
                    channelId = channelId
                )
            }.onSuccess { room ->
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            conferenceRooms = it.snapshot.conferenceRooms.upsert(room) { stored -> stored.id }
                        )
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        error = readableMessage(error, "Не удалось создать конференцию.")
                    )
                }
            }
            setLoading(false)
        }
    }

}
