package ru.obsatec.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val api: ObsatecApiClient
) {

    private var voiceRecorder: MediaRecorder? = null
    private var voiceRecordingFile: File? = null

    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    fun sendAttachment(uri: Uri) {
        // Request values come from this snapshot, so state changes after the tap do not affect
        // this send.
        val snapshot = _state.value
        val channelId = snapshot.selectedChannelId ?: return
        if (snapshot.sending) return

        scope.launch {
            _state.update { it.copy(sending = true, errorMessage = null) }
            runCatching {
                val file = copyUriToCache(uri)
                // Falls back to a generic binary type when the resolver cannot tell the type.
                val contentType = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
                val attachment = api.upload(snapshot.serverUrl, snapshot.token, file, contentType)
                val message = api.createMessage(
                    baseUrl = snapshot.serverUrl,
                    token = snapshot.token,
                    channelId = channelId,
                    body = "",
                    attachments = listOf(attachment),
                    replyToMessageId = snapshot.replyingToMessageId,
                    isConfidential = snapshot.composingConfidential,
                    scheduledAt = snapshot.composingScheduledAt
                )
                // Upsert by id keeps the list free of a duplicate if this message is already
                // present. Reply, confidential and schedule settings are cleared only after a
                // successful send.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(message) { item -> item.id }),
                        replyingToMessageId = null,
                        composingConfidential = false,
                        composingScheduledAt = null
                    )
                }
                markRead(channelId)
            }.onFailure { throwable ->
                _state.update { it.copy(errorMessage = throwable.readableMessage("Не удалось отправить вложение.")) }
            }
            // Runs after both success and failure, so a failed upload never leaves sending stuck
            // at true.
            _state.update { it.copy(sending = false) }
        }
    }

    fun toggleVoiceRecording() {
        if (_state.value.recordingVoice) {
            // Stopping through the toggle always sends the recording.
            stopVoiceRecording(send = true)
        } else {
            startVoiceRecording()
        }
    }

    private fun startVoiceRecording() {
        val snapshot = _state.value
        if (snapshot.selectedChannelId == null || snapshot.sending || snapshot.recordingVoice) return

        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            _state.update { it.copy(errorMessage = "Разрешите доступ к микрофону для записи голосового сообщения.") }
            return
        }

        // The millisecond timestamp gives each recording its own cache file name.
        val file = File(appContext.cacheDir, "obsatec-voice-${System.currentTimeMillis()}.m4a")
        runCatching {
            val recorder = MediaRecorder()
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(96_000)
            recorder.setAudioSamplingRate(44_100)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            // Recorder and file are stored only after start succeeds, so a failed start leaves no
            // recorder in place.
            voiceRecorder = recorder
            voiceRecordingFile = file
            _state.update {
                it.copy(recordingVoice = true, recordingStartedAt = System.currentTimeMillis(), errorMessage = null)
            }
        }.onFailure { throwable ->
            voiceRecorder?.release()
            voiceRecorder = null
            voiceRecordingFile = null
            // Removes any partial output left by the failed setup.
            file.delete()
            _state.update { it.copy(errorMessage = throwable.readableMessage("Не удалось начать запись голосового сообщения.")) }
        }
    }

    private fun stopVoiceRecording(send: Boolean) {
        val recorder = voiceRecorder ?: return
        val file = voiceRecordingFile
        // Fields are cleared before stopping, so a repeated call returns early at the null check
        // instead of stopping the same recorder twice.
        voiceRecorder = null
        voiceRecordingFile = null
        // The stop result is kept for the emptiness check below, and release is still attempted
        // when stop throws.
        val stopped = runCatching { recorder.stop() }
        runCatching { recorder.release() }
        _state.update { it.copy(recordingVoice = false, recordingStartedAt = null) }

        if (!send) {
            file?.delete()
            return
        }
        // A failed stop or an empty file means nothing usable was recorded.
        if (stopped.isFailure || file == null || !file.exists() || file.length() == 0L) {
            file?.delete()
            _state.update { it.copy(errorMessage = "Голосовое сообщение получилось слишком коротким.") }
            return
        }
        sendVoiceFile(file)
    }

    companion object
}
