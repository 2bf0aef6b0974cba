package ru.obsatec.app

import android.content.Context
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(context: Context) {
    companion object
    private val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other jobs, and Main runs
     * every state update on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val api: ObsatecApiClient = ObsatecApiClient()
    private val _state: MutableStateFlow<ObsatecUiState> = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()
    fun sendMessage() {
        // The request is built from this snapshot, so edits made while it is in flight are not
        // sent.
        val current = _state.value
        val channelId = current.selectedChannelId ?: return
        val text = current.messageDraft.trim()
        // The draft is trimmed before the blank check, so a draft of only spaces sends nothing.
        if (text.isBlank() || current.sending) return
        scope.launch {
            _state.update {
                it.copy(
                    sending = true,
                    error = null,
                )
            }
            try {
                val message = api.createMessage(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    channelId = channelId,
                    text = text,
                    replyTo = current.replyingToMessageId,
                    isConfidential = current.composingConfidential,
                    scheduledAt = current.composingScheduledAt,
                )
                // Clear the composer and its reply/confidential/schedule options after a successful send.
                _state.update {
                    // Merged into the list by message id.
                    it.copy(
                        snapshot = it.snapshot.copy(
                            messages = it.snapshot.messages.upsert(message) { sent -> sent.id },
                        ),
                        messageDraft = "",
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null,
                    )
                }
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось отправить сообщение.")) }
            } finally {
                // Runs on success and failure alike, so the `sending` guard opens again either
                // way.
                _state.update { it.copy(sending = false) }
            }
        }
    }

    fun sendSticker(sticker: CustomStickerDto) {
        val current = _state.value
        val channelId = current.selectedChannelId ?: return
        // The trimmed sticker URL is sent as the message text, marked with type "sticker".
        val url = sticker.url.trim()
        if (url.isBlank() || current.sending) return
        scope.launch {
            _state.update {
                it.copy(
                    sending = true,
                    error = null,
                )
            }
            try {
                val message = api.createMessage(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    channelId = channelId,
                    text = url,
                    replyTo = current.replyingToMessageId,
                    isConfidential = current.composingConfidential,
                    scheduledAt = current.composingScheduledAt,
                    type = "sticker",
                )
                // The text draft is kept; only the reply/confidential/schedule options are reset.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            messages = it.snapshot.messages.upsert(message) { sent -> sent.id },
                        ),
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null,
                    )
                }
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось отправить стикер.")) }
            } finally {
                _state.update { it.copy(sending = false) }
            }
        }
    }

    fun addSticker(uri: Uri) {
        val current = _state.value
        // Needs a server and token but no selected channel, because the sticker list is saved for
        // the account, not posted to a channel.
        if (current.serverUrl.isBlank() || current.token.isBlank() || current.sending) return
        scope.launch {
            _state.update {
                it.copy(
                    sending = true,
                    error = null,
                )
            }
            try {
                // A URI with no known type falls back to octet-stream, which fails the image check
                // below and is rejected.
                val mime = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
                if (!mime.startsWith("image/", ignoreCase = true)) {
                    throw IllegalStateException("Выберите изображение для стикера.")
                }
                val file = copyUriToCache(uri)
                val attachment = api.upload(
                    serverUrl = current.serverUrl,
                    token = current.token,
                    file = file,
                    mime = mime,
                )
                // Id is "sticker-", the current epoch milliseconds, "-", then the first 8 hex
                // characters of a random UUID.
                val sticker = CustomStickerDto(
                    id = "sticker-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}",
                    url = attachment.url,
                    name = attachment.name,
                )
                // The new sticker goes first, so the list stays newest-first.
                val nextStickers = listOf(sticker) + current.snapshot.customStickers.filterNot { it.id == sticker.id }
                // Saved on the server before local state changes, so a failed save leaves the
                // local list as it was.
                api.saveCustomStickers(current.serverUrl, current.token, nextStickers)
                _state.update { it.copy(snapshot = it.snapshot.copy(customStickers = nextStickers)) }
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.readableMessage("Не удалось добавить стикер.")) }
            } finally {
                _state.update { it.copy(sending = false) }
            }
        }
    }

}
