package ru.obsatec.app

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(
    private val scope: CoroutineScope,
) {
    private val api = ObsatecApiClient()
    private val store = ObsatecStore()
    /**
     * This initializer reads from store, so store must stay declared above it; property
     * initializers run in declaration order.
     */
    private val _state = MutableStateFlow(
        ObsatecUiState(
            serverUrl = store.serverUrl(defaultObsatecServerUrl()),
            token = store.token(),
        ),
    )

    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    /**
     * This runs after all property initializers, so _state already holds the stored token when
     * refresh is called.
     */
    init {
        if (_state.value.token.isNotBlank()) {
            refresh()
        }
    }

    fun votePoll(messageId: String, optionId: String) {
        val current = _state.value
        scope.launch {
            // The request uses the server address and token read before launch, while the update
            // below folds the result into the latest state, so changes made in the meantime are
            // kept.
            runCatching { api.votePoll(current.serverUrl, current.token, messageId, optionId) }
                .onSuccess { updated ->
                    _state.update { current ->
                        current.copy(snapshot = current.snapshot.copy(messages = current.snapshot.messages.upsert(updated) { it.id }))
                    }
                }
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(error = error.readableMessage("Не удалось сохранить голос."))
                    }
                }
        }
    }

    fun closePoll(messageId: String) {
        val current = _state.value
        scope.launch {
            runCatching { api.closePoll(current.serverUrl, current.token, messageId) }
                .onSuccess { updated ->
                    _state.update { current ->
                        current.copy(snapshot = current.snapshot.copy(messages = current.snapshot.messages.upsert(updated) { it.id }))
                    }
                }
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(error = error.readableMessage("Не удалось завершить опрос."))
                    }
                }
        }
    }

    fun toggleReaction(messageId: String, emoji: String) {
        val current = _state.value
        scope.launch {
            runCatching { api.toggleReaction(current.serverUrl, current.token, messageId, emoji) }
                .onSuccess { updated ->
                    _state.update { current ->
                        current.copy(snapshot = current.snapshot.copy(messages = current.snapshot.messages.upsert(updated) { it.id }))
                    }
                }
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(error = error.readableMessage("Не удалось поставить реакцию."))
                    }
                }
        }
    }

    fun updateProfile(
        name: String,
        jobTitle: String,
        department: String,
        phone: String,
        location: String,
        statusText: String,
        notificationsEnabled: Boolean,
    ) {
        val current = _state.value
        // Without a server address and a session token there is nothing to save to.
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            runCatching {
                api.updateCurrentUser(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    name = name,
                    jobTitle = jobTitle,
                    department = department,
                    phone = phone,
                    location = location,
                    statusText = statusText,
                    notificationsEnabled = notificationsEnabled,
                )
            }.onSuccess { updated ->
                _state.update { current ->
                    current.copy(snapshot = current.snapshot.copy(users = current.snapshot.users + (updated.id to updated)))
                }
            }.onFailure { error ->
                _state.update { current ->
                    current.copy(error = error.readableMessage("Не удалось сохранить профиль."))
                }
            }
            // This runs after either outcome, because runCatching keeps a failed request from
            // skipping it.
            setLoading(false)
        }
    }

    companion object
}

// Replaces the element with the same key, or appends the item when there is none.
private fun <T> List<T>.upsert(item: T, key: (T) -> String): List<T> {
    val itemKey = key(item)
    var replaced = false
    // Every element whose key matches is replaced, not just the first. For example, keys [a, b]
    // with item b' gives [a, b'], and item c gives [a, b, c].
    val updated = map {
        if (key(it) == itemKey) {
            replaced = true
            item
        } else {
            it
        }
    }
    // Appending keeps an item the list did not yet hold, such as a message that was not loaded.
    return if (replaced) updated else updated + item
}

// Turns a request failure into a message for the user, using the fallback when nothing more specific fits.
private fun Throwable.readableMessage(fallback: String): String =
    when (this) {
        is ObsatecApiException -> if (code == 401 || code == 403) {
            "Сессия истекла. Войдите заново."
        } else {
            // Only 401 and 403 mean the session has ended; any other status code shows the
            // caller's message.
            fallback
        }

        is IOException -> "\u0421\u0435\u0442\u044c \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u0442\u0435 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 Obsatec \u0438\u043b\u0438 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u043e\u0440\u0442 5174 \u0432 \u0431\u0440\u0430\u043d\u0434\u043c\u0430\u0443\u044d\u0440\u0435."

        is HttpRequestTimeoutException -> "\u0421\u0435\u0440\u0432\u0435\u0440 Obsatec \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b \u0432\u043e \u0432\u0440\u0435\u043c\u044f. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043e\u043d\u043b\u0430\u0439\u043d-\u0440\u0435\u0436\u0438\u043c."

        else -> fallback
    }
