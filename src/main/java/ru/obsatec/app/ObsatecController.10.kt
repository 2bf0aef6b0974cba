package ru.obsatec.app

import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ObsatecController(
    private val scope: CoroutineScope,
    private val api: ObsatecApiClient,
) {
    companion object

    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    fun removeOneCAppFromUser(userId: String, appId: String) {
        updateUserOneCApps(userId, "Не удалось убрать базу 1С.") { apps ->
            apps.filter {
                // An entry is dropped if its 1C identity equals the lower-cased appId or its raw
                // "id" equals appId exactly, so either form of the id removes it.
                oneCIdentity(it) != appId.lowercase(Locale.ROOT) && stringField(it, "id") != appId
            }
        }
    }

    private fun updateUserOneCApps(
        userId: String,
        failureMessage: String,
        updater: (List<JsonObject>) -> List<JsonObject>,
    ) {
        val current = _state.value
        if (!canManageUsers(current)) {
            _state.update { it.copy(message = "Управление доступом к 1С доступно только администратору.") }
            return
        }
        // An unknown userId returns without setting any message.
        val user = current.snapshot.users[userId] ?: return
        if (user.role == "BOT") {
            _state.update { it.copy(message = "Для системного бота доступ к 1С не меняется.") }
            return
        }
        // Keep only one entry per 1C identity.
        val nextApps = updater(user.oneCApps).distinctBy { oneCIdentity(it) }
        // Every change, including a removal that leaves no apps, passes the access through
        // withOneCAccessEnabled.
        val updatedUser = user.copy(
            access = withOneCAccessEnabled(user.access),
            oneCApps = nextApps,
        )
        saveUsers(
            current.snapshot.users + (userId to updatedUser),
            "Доступ к 1С обновлен.",
            failureMessage,
        )
    }

    private fun saveUsers(nextUsers: Map<String, UserDto>, successMessage: String, failureMessage: String) {
        val current = _state.value
        // Without a server URL or token the save is skipped with no message.
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            runCatching { api.saveUsers(current.serverUrl, current.token, nextUsers) }
                .onSuccess {
                    // Passwords are not kept in local state once saved.
                    val savedUsers = nextUsers.mapValues { (_, user) -> user.copy(password = null) }
                    _state.update {
                        it.copy(
                            snapshot = it.snapshot.copy(users = savedUsers),
                            message = successMessage,
                        )
                    }
                    // Local state is replaced first, then reloaded from the server.
                    refresh()
                }
                .onFailure { error ->
                    _state.update { it.copy(message = readableMessage(error, failureMessage)) }
                }
            // Runs after both success and failure, because runCatching catches the error.
            setLoading(false)
        }
    }

    fun sendPushTest() {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            setLoading(true)
            runCatching {
                // The token is registered first; if that throws, the test push is never requested
                // and the failure message is shown.
                registerCurrentPushTokenBlocking(current.serverUrl, current.token)
                api.sendPushTest(current.serverUrl, current.token)
            }
                .onSuccess { envelope ->
                    val text = when {
                        // Order matters: a server without FCM wins over any token or delivery
                        // counts.
                        !envelope.fcmConfigured -> "FCM на сервере не настроен."
                        envelope.nativeTokenCount <= 0 ->
                            "На сервере нет Android push token для этого пользователя."
                        envelope.deliveredCount > 0 ->
                            "Тестовый push отправлен. Проверьте уведомление на устройстве."
                        else -> "Запрос выполнен, но сервер не подтвердил доставку push."
                    }
                    // The registered flag follows the server's token count, not the local
                    // registration call.
                    _state.update {
                        it.copy(
                            pushTokenRegistered = envelope.nativeTokenCount > 0,
                            message = text,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(message = readableMessage(error, "Не удалось отправить тестовый push."))
                    }
                }
            setLoading(false)
        }
    }

    fun addNote(content: String, asTask: Boolean) {
        val current = _state.value
        val currentUserId = current.currentUserId ?: return
        val text = content.trim()
        if (text.isBlank()) {
            _state.update { it.copy(message = "Введите текст заметки.") }
            return
        }
        val now = System.currentTimeMillis()
        val note = buildJsonObject {
            // With now = 1000 and as a note, the id looks like "n-1000-3f2a9c1d".
            put("id", "${if (asTask) "task" else "n"}-$now-${UUID.randomUUID().toString().take(8)}")
            put("content", text)
            put("createdAt", now)
            put("isDone", false)
            put("userId", currentUserId)
            put("kind", if (!asTask) "note" else "task")
            if (asTask) {
                put("status", "todo")
            }
        }
        saveNotes(current.snapshot.notes + note, "Не удалось создать заметку.")
    }
}
