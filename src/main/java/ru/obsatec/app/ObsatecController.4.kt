package ru.obsatec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later sync or send calls
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val api = ObsatecApiClient()
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state

    fun syncMail(password: String = "", connectorScope: String = "") {
        // Server URL and token are read from this snapshot, so a change made while the request
        // runs does not affect it.
        val current = _state.value
        val effectivePassword = resolveMailPassword(current, password)
        if (effectivePassword.isBlank()) {
            _state.update { it.copy(errorMessage = "Введите пароль почты или пароль приложения.") }
            return
        }
        scope.launch {
            // The previous error is cleared when the request starts, not when it finishes.
            _state.update { it.copy(isBusy = true, errorMessage = null) }
            // A typed password is saved only after the server call succeeds; when the stored one
            // was used, nothing is saved again.
            runCatching {
                api.syncMail(current.serverUrl, current.token, effectivePassword, connectorScope, limit = 30)
            }.onSuccess { envelope ->
                if (password.isNotBlank()) saveMailPassword(password)
                // Reads the list inside update, so it merges into the latest state rather than the
                // snapshot taken before the request.
                _state.update {
                    it.copy(
                        mailMessages = mergeMailMessages(it.mailMessages, envelope.messages),
                        isBusy = false,
                        statusMessage = "Синхронизировано писем: ${envelope.messages.size}",
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = readableMessage(error, "Не удалось синхронизировать почту."),
                    )
                }
            }
        }
    }

    fun sendMail(to: String, subject: String, text: String, password: String = "", connectorScope: String = "") {
        val current = _state.value
        val effectivePassword = resolveMailPassword(current, password)
        if (effectivePassword.isBlank()) {
            _state.update { it.copy(errorMessage = "Введите пароль почты или пароль приложения.") }
            return
        }
        if (to.trim().isBlank() || text.trim().isBlank()) {
            _state.update { it.copy(errorMessage = "Укажите получателя и текст письма.") }
            return
        }
        scope.launch {
            _state.update { it.copy(isBusy = true, errorMessage = null) }
            runCatching {
                api.sendMail(current.serverUrl, current.token, effectivePassword, connectorScope, to, subject, text)
            }.onSuccess { envelope ->
                if (password.isNotBlank()) saveMailPassword(password)
                _state.update {
                    it.copy(
                        mailMessages = mergeMailMessages(it.mailMessages, listOf(envelope.message)),
                        isBusy = false,
                        statusMessage = "Письмо отправлено.",
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = readableMessage(error, "Не удалось отправить письмо."),
                    )
                }
            }
        }
    }

    /**
     * A blank messageId counts as no focus. Draft and reply target are reset so they do not carry
     * over to another channel.
     */
    fun openChannel(channelId: String, messageId: String? = null) {
        _state.update {
            it.copy(
                channelId = channelId,
                focusedMessageId = messageId?.takeIf(String::isNotBlank),
                draft = "",
                replyTarget = null,
                isCreatingChannel = false,
                newChannelName = null,
            )
        }
        markRead(channelId)
    }

    /**
     * Clears only when the id still matches, so a focus set later by openChannel is not lost.
     */
    fun clearFocusedMessage(messageId: String) {
        _state.update { current ->
            if (current.focusedMessageId == messageId) current.copy(focusedMessageId = null) else current
        }
    }

    fun backToChats() {
        _state.update {
            it.copy(
                channelId = null,
                draft = "",
                replyTarget = null,
                isCreatingChannel = false,
                newChannelName = null,
            )
        }
    }

    companion object
}
