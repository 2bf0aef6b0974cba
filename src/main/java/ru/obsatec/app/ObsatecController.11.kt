package ru.obsatec.app

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds the UI state. Each save sends a complete list, so edits replace the whole collection on
 * the server.
 */
class ObsatecController(
    private val scope: CoroutineScope,
    private val api: ObsatecApiClient
) {
    private val _state = MutableStateFlow(ObsatecUiState(selectedTab = AppTab.Chats))
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    fun toggleNote(noteId: String) {
        val current = _state.value
        // A user id is required because completedBy records who finished the task.
        val currentUserId = current.currentUserId ?: return
        val nextNotes = current.snapshot.notes.map { note ->
            if (note.stringField("id") != noteId) return@map note
            val nextDone = !note.isDoneNote()
            val changes = mutableMapOf<String, JsonElement?>("isDone" to JsonPrimitive(nextDone))
            // Notes carrying any task data also track status and completion details.
            val hasTask = note.stringField("kind") == "task" ||
                note.stringField("status").isNotBlank() ||
                note.stringField("assigneeId").isNotBlank() ||
                note.longField("dueAt") != null
            if (hasTask) {
                changes["status"] = JsonPrimitive(if (nextDone) "done" else "todo")
                // Reopening a task passes null for the completion time and author.
                changes["completedAt"] = if (nextDone) JsonPrimitive(System.currentTimeMillis()) else null
                changes["completedBy"] = if (nextDone) JsonPrimitive(currentUserId) else null
            }
            note.copyWithFields(changes)
        }
        saveNotes(nextNotes, "Не удалось обновить заметку.")
    }

    fun deleteNote(noteId: String) {
        val current = _state.value
        val nextNotes = current.snapshot.notes.filterNot { it.stringField("id") == noteId }
        // If no note matched, no request is sent.
        if (nextNotes.size == current.snapshot.notes.size) return
        saveNotes(nextNotes, "Не удалось удалить заметку.")
    }

    private fun saveNotes(nextNotes: List<JsonObject>, failureMessage: String) {
        val current = _state.value
        // Without a server URL or token, the save is skipped silently and the state is untouched.
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            runCatching { api.saveNotes(current.serverUrl, current.token, nextNotes) }
                .onSuccess {
                    // The local snapshot changes only after the server accepts the full list. On
                    // failure the notes stay as they were and only the error is set.
                    _state.update {
                        it.copy(snapshot = it.snapshot.copy(notes = nextNotes), error = null)
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage(failureMessage)) }
                }
            // Runs after both success and failure because runCatching absorbs the exception.
            setLoading(false)
        }
    }

    fun addCalendarEvent(title: String, startsAt: Long, durationMinutes: Int) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) {
            _state.update { it.copy(error = "Введите название события.") }
            return
        }
        // Without a valid start time the event starts in one hour.
        val safeStart = startsAt.takeIf { it > 0L } ?: (System.currentTimeMillis() + 60 * 60 * 1000L)
        // The duration is clamped to 15–1440 minutes, so 5 becomes 15 and 2000 becomes 1440.
        val safeDuration = durationMinutes.coerceIn(15, 24 * 60)
        val now = System.currentTimeMillis()
        val event = buildJsonObject {
            // The id is the creation time in milliseconds plus the first 8 characters of a random
            // UUID.
            put("id", "event-$now-${UUID.randomUUID().toString().take(8)}")
            put("title", cleanTitle)
            put("start", safeStart)
            // End is start plus minutes in milliseconds. For example, 90 minutes adds 5,400,000.
            put("end", safeStart + safeDuration * 60 * 1000L)
            put("type", "meeting")
            put("participants", JsonArray(listOf(JsonPrimitive(currentUserId))))
            put("organizerId", currentUserId)
            put("createdBy", currentUserId)
            put("createdAt", now)
            put("updatedAt", now)
            put("source", "manual")
            put("reminderMinutes", 15)
        }
        // The whole event list, including the new event, is sent in one request.
        saveEvents(current.snapshot.events + event, "Не удалось создать событие.")
    }

    private fun saveEvents(nextEvents: List<JsonObject>, failureMessage: String) {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            runCatching { api.saveEvents(current.serverUrl, current.token, nextEvents) }
                .onSuccess {
                    _state.update {
                        it.copy(snapshot = it.snapshot.copy(events = nextEvents), error = null)
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.readableMessage(failureMessage)) }
                }
            setLoading(false)
        }
    }

    fun setAiPrompt(value: String) = _state.update { it.copy(aiPrompt = value, error = null) }
    fun clearAiResponse() = _state.update { it.copy(aiResponse = "", aiActionMessage = "") }

    companion object
}
