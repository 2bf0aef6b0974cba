package ru.obsatec.app

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(context: Context) {
    private val appContext = context.applicationContext
    private val api = ObsatecApiClient()
    /**
     * SupervisorJob keeps one failed send from cancelling the other launched jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state

    companion object

    private fun sendVoiceFile(file: File) {
        // The state is read once, before launching, so the upload goes to the server, token and
        // channel that were current at call time, even if the selection changes later.
        val current = _state.value
        // With no channel selected the recording is discarded rather than left behind; otherwise
        // it is deleted in the finally block.
        val channelId = current.selectedChannelId ?: run { file.delete(); return }
        scope.launch {
            _state.update { it.copy(sending = true, errorMessage = null) }
            try {
                val uploaded = api.upload(current.serverUrl, current.token, file, "audio/mp4")
                val message = api.createMessage(
                    current.serverUrl, current.token, channelId, "",
                    listOf(uploaded), current.replyingToMessageId, current.composingConfidential, current.composingScheduledAt,
                )
                // The message is sent, so the reply target and compose options are reset.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(message) { m -> m.id }),
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null,
                    )
                }
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось отправить голосовое сообщение.")) }
            } finally {
                file.delete()
                _state.update { it.copy(sending = false) }
            }
        }
    }

    // ── Poll ────────────────────────────────────────────────────────

    fun createPoll(
        question: String,
        optionsText: String,
        anonymous: Boolean,
        allowMultiple: Boolean = false,
        closesAt: Long? = null,
        optionImages: Map<Int, Uri> = emptyMap(),
    ) {
        val current = _state.value
        val channelId = current.selectedChannelId ?: return
        val options = optionsText.parsePollOptions()
        if (question.trim().isBlank() || options.size < 2) {
            _state.update { it.copy(errorMessage = "Для опроса нужен вопрос и минимум два варианта ответа.") }
            return
        }
        // A second poll is ignored while a send is in progress.
        if (current.sending) return
        scope.launch {
            _state.update { it.copy(sending = true, errorMessage = null) }
            try {
                // Options with an attached image get it uploaded first; the rest are sent as they are.
                val resolvedOptions = options.mapIndexed { index, option ->
                    val imageUri = optionImages[index]
                    if (imageUri == null) option
                    else {
                        // Images upload one after another, and any failure aborts the whole poll
                        // before it is created.
                        val uploaded = api.upload(
                            current.serverUrl,
                            current.token,
                            copyUriToCache(imageUri),
                            appContext.contentResolver.getType(imageUri) ?: "image/*",
                        )
                        option.copy(url = uploaded.url, name = uploaded.name)
                    }
                }
                val message = api.createPoll(
                    current.serverUrl, current.token,
                    channelId, question.trim(), resolvedOptions, anonymous, allowMultiple, closesAt,
                )
                // The message is keyed by id, so one already present is replaced rather than
                // duplicated.
                _state.update { it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(message) { m -> m.id })) }
                markRead(channelId)
            } catch (error: Throwable) {
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось создать опрос.")) }
            } finally {
                _state.update { it.copy(sending = false) }
            }
        }
    }

}
