package ru.obsatec.app

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Key for the session token in the secure store; the user id and server address live in plain
 * preferences instead.
 */
private const val SESSION_TOKEN_KEY = "session_token"

class ObsatecController(
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val secrets: SecureSecretStore,
    private val api: ObsatecApiClient,
) {
    /**
     * The state is restored from storage on creation; a missing token or server address becomes an
     * empty string, which counts as logged out or unset.
     */
    private val _state = MutableStateFlow(
        ObsatecUiState(
            serverUrl = prefs.getString("server_url", "").orEmpty(),
            token = secrets.read(SESSION_TOKEN_KEY).orEmpty(),
            currentUserId = prefs.getString("user_id", "").orEmpty(),
            chatPinOrder = loadChatPinOrder(),
        ),
    )

    val state: StateFlow<ObsatecUiState> = _state

    companion object

    fun login(email: String, password: String) {
        var currentState = _state.value
        // The server address is read once here, so the request and the saved session use the same
        // address even if the state changes while the request is running.
        var resolvedUrl = currentState.serverUrl

        if (resolvedUrl.isBlank()) {
            _state.update { it.copy(error = "Сначала укажите сервер Obsatec.") }
            return
        }
        if (email.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Введите email и пароль.") }
            return
        }

        // Validation failures set an error synchronously and never launch a request.
        scope.launch {
            setLoading(true)
            runCatching {
                val response = api.login(resolvedUrl, email, password)
                applyAuthSession(resolvedUrl, response)
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось войти. Проверьте email и пароль.")) }
            }
            // Runs after both success and failure, because runCatching has already absorbed the
            // exception.
            setLoading(false)
        }
    }

    fun register(name: String, email: String, password: String) {
        var currentState = _state.value
        var resolvedUrl = currentState.serverUrl

        if (resolvedUrl.isBlank()) {
            _state.update { it.copy(error = "Сначала укажите сервер Obsatec.") }
            return
        }
        if (name.isBlank() || email.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Введите имя, email и пароль.") }
            return
        }

        scope.launch {
            setLoading(true)
            runCatching {
                val response = api.register(resolvedUrl, name, email, password)
                applyAuthSession(resolvedUrl, response)
            }.onFailure { error ->
                _state.update { it.copy(error = error.readableMessage("Не удалось зарегистрироваться.")) }
            }
            setLoading(false)
        }
    }

    fun requestPasswordReset(email: String) {
        val serverUrl = _state.value.serverUrl
        if (serverUrl.isBlank()) {
            _state.update { it.copy(error = "Сначала укажите сервер Obsatec.") }
            return
        }
        if (email.isBlank()) {
            _state.update { it.copy(error = "Введите email для восстановления пароля.") }
            return
        }
        scope.launch {
            setLoading(true)
            runCatching {
                api.requestPasswordReset(serverUrl, email)
            }
                .onSuccess { response ->
                    val message = if (response.ok) {
                        "Если почта настроена, письмо для восстановления отправлено."
                    } else {
                        // A message from the server takes precedence over the generic fallback.
                        response.error ?: "Не удалось отправить письмо для восстановления."
                    }
                    // The error field also carries this neutral notice, so the screen shows the
                    // outcome either way.
                    _state.update { it.copy(error = message) }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage("Не удалось отправить письмо для восстановления.")) }
                }
            setLoading(false)
        }
    }

    fun logout() {
        // Server and token are captured before anything is cleared, so the push token is
        // unregistered with the old session.
        val currentState = _state.value
        unregisterPushToken(currentState.serverUrl, currentState.token)
        disconnectRealtimeAndCalls()
        secrets.remove(SESSION_TOKEN_KEY)
        prefs.edit().remove("user_id").remove("last_registered_fcm_token").apply()
        // The server address and the error message are kept; the session and its workspace data are cleared.
        _state.update {
            it.copy(
                token = "",
                currentUserId = null,
                snapshot = AppSnapshotDto(),
                phase = AppPhase.Login,
                activeChannelId = null,
                storyReactionBusy = false,
                callReconnectBusy = false,
                callMonitoring = false,
                callState = CallUiState(),
                conferenceState = ConferenceUiState(),
                marketplaceCatalog = emptyList(),
                mailSettingsCredentialsReady = false,
                mailPasswordDraft = "",
            )
        }
    }

    private fun applyAuthSession(serverUrl: String, response: AuthEnvelope) {
        saveSession(serverUrl, response.token, response.userId)
        _state.update { current ->
            val pinOrder = reconcileChatPinOrder(current.chatPinOrder, response.snapshot.channels, response.userId)
            // Written only when reconciliation changed the order.
            if (pinOrder != current.chatPinOrder) saveChatPinOrder(pinOrder)
            current.copy(
                serverUrl = serverUrl,
                token = response.token,
                currentUserId = response.userId,
                snapshot = response.snapshot,
                phase = AppPhase.Workspace,
                activeChannelId = null,
                chatPinOrder = pinOrder,
                mailSettingsCredentialsReady = hasStoredMailPassword(serverUrl, response.userId),
                error = null,
            )
        }
        // These start only after the state already holds the new session.
        connectRealtimeAndCalls()
        registerPushToken()
        refreshMarketplaceCatalog()
        consumePendingNotificationPayload()
    }

}
