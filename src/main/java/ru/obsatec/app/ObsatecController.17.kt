package ru.obsatec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val api: ObsatecApiClient,
) {
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    fun toggleSavedMessage(messageId: String) {
        // The URL and token are read once here, so the request uses the session as it was when the
        // toggle was tapped.
        val current = _state.value
        val viewerId = current.currentUserId
        // A message not found locally has no savedBy entries, so the request asks to save it.
        val message = current.snapshot.messages.firstOrNull { it.id == messageId }
        // Save the message unless the current user has already saved it
        val nextSaved = if (viewerId == null) true else !(message?.savedBy.orEmpty().contains(viewerId))
        scope.launch {
            runCatching {
                api.toggleSavedMessage(
                    baseUrl = current.serverUrl,
                    token = current.token,
                    messageId = messageId,
                    saved = nextSaved,
                )
            }.onSuccess { saved ->
                _state.update {
                    // The message the server returns replaces the local one with the same id;
                    // nextSaved is never written locally.
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(saved) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось обновить сохранённое сообщение.")) }
            }
        }
    }

    fun setMessageReminder(messageId: String, delayMs: Long?) {
        val current = _state.value
        // A null delay sends a null remindAt. Otherwise the delay becomes an absolute device-clock
        // time, e.g. a delay of 3_600_000 gives now plus one hour.
        val remindAt = delayMs?.let { System.currentTimeMillis() + it }
        scope.launch {
            runCatching {
                api.setMessageReminder(
                    baseUrl = current.serverUrl,
                    token = current.token,
                    messageId = messageId,
                    remindAt = remindAt,
                )
            }.onSuccess { saved ->
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(saved) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось обновить напоминание.")) }
            }
        }
    }

    fun togglePinnedMessage(messageId: String) {
        val current = _state.value
        // With no selected channel, nothing is sent and no error is shown.
        val channelId = current.selectedChannelId ?: return
        scope.launch {
            runCatching {
                api.togglePinnedMessage(
                    baseUrl = current.serverUrl,
                    token = current.token,
                    channelId = channelId,
                    messageId = messageId,
                )
            }.onSuccess { channel ->
                _state.update {
                    // Pinning updates the channel entry, not the message.
                    it.copy(snapshot = it.snapshot.copy(channels = it.snapshot.channels.upsert(channel) { item -> item.id }))
                }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось закрепить сообщение.")) }
            }
        }
    }

    fun openAttachment(attachment: AttachmentDto) {
        val target = resolveAttachmentUrl(_state.value.serverUrl, attachment.url)
        runCatching {
            val uri = Uri.parse(target)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // appContext may not be an Activity, and starting an activity from a non-Activity
                // context needs NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (!attachment.mimeType.isNullOrBlank()) {
                    setDataAndType(uri, attachment.mimeType)
                } else {
                    data = uri
                }
            }
            // If no app can handle the intent, the exception thrown here becomes the generic error
            // below.
            appContext.startActivity(intent)
        }.onFailure {
            _state.update { current -> current.copy(errorMessage = "Не удалось открыть вложение.") }
        }
    }

    companion object
}
