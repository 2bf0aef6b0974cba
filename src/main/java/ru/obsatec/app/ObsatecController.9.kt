package ru.obsatec.app

import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController {
    companion object

    private val api = ObsatecApiClient()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later user actions still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()

    fun createAdminUser(name: String, email: String, password: String, role: String, jobTitle: String) {
        val current = _state.value
        if (!canManageUsers(current)) {
            _state.update { it.copy(message = "Управление пользователями доступно только администратору.") }
            return
        }
        val normalizedName = name.trim()
        val normalizedEmail = email.trim()
        val normalizedPassword = password.trim()
        if (normalizedName.isBlank() || normalizedEmail.isBlank() || normalizedPassword.isBlank()) {
            _state.update { it.copy(message = "Введите имя, email и временный пароль пользователя.") }
            return
        }
        if (current.snapshot.users.values.any { it.email.equals(normalizedEmail, ignoreCase = true) }) {
            _state.update { it.copy(message = "Пользователь с таким email уже есть.") }
            return
        }
        // Produces, for example, "user-1700000000000-" followed by the first 8 UUID characters.
        val userId = "user-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"
        // Any other value, including "BOT", becomes MEMBER.
        val normalizedRole = when (role.uppercase()) {
            "OWNER" -> "OWNER"
            "ADMIN" -> "ADMIN"
            else -> "MEMBER"
        }
        val user = UserDto(
            id = userId,
            name = normalizedName,
            email = normalizedEmail,
            role = normalizedRole,
            status = "offline",
            jobTitle = jobTitle.trim().takeIf { it.isNotBlank() },
            isActive = true,
            temporaryPassword = normalizedPassword
        )
        saveUsers(
            nextUsers = current.snapshot.users + (userId to user),
            successMessage = "Пользователь создан.",
            failureMessage = "Не удалось создать пользователя."
        )
    }

    fun deleteAdminUser(userId: String) {
        val current = _state.value
        if (!canManageUsers(current)) {
            _state.update { it.copy(message = "Управление пользователями доступно только администратору.") }
            return
        }
        if (userId == current.currentUserId) {
            _state.update { it.copy(message = "Нельзя удалить текущую учетную запись.") }
            return
        }
        // An unknown id returns without any message.
        val user = current.snapshot.users[userId] ?: return
        if (user.role == "BOT") {
            _state.update { it.copy(message = "Системного бота удалять нельзя.") }
            return
        }
        val nextUsers = current.snapshot.users - userId
        val affectedChannels = current.snapshot.channels.map { channel ->
            if (channel.members.contains(userId) || channel.admins.contains(userId)) {
                channel.copy(
                    members = channel.members.filterNot { it == userId },
                    admins = channel.admins.filterNot { it == userId }
                )
            } else {
                channel
            }
        }
        scope.launch {
            setLoading(true)
            runCatching {
                val serverUrl = current.serverUrl
                val token = current.token
                // Users are saved before channels. If a channel update throws, the users are
                // already saved on the server, but local state stays unchanged and the failure
                // message is shown.
                api.saveUsers(serverUrl, token, nextUsers)
                // Only push channels whose membership actually changed
                affectedChannels
                    .filter { nextChannel ->
                        val oldChannel = current.snapshot.channels.firstOrNull { it.id == nextChannel.id }
                        // Pushes only channels that lost this user as a member or admin.
                        oldChannel != null &&
                            (oldChannel.members != nextChannel.members || oldChannel.admins != nextChannel.admins)
                    }
                    .forEach { channel ->
                        api.updateChannel(serverUrl, token, channel)
                    }
            }.onSuccess {
                // Local state is updated before refresh so the removal shows at once.
                _state.update {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            users = nextUsers,
                            channels = affectedChannels
                        ),
                        message = "Пользователь удален."
                    )
                }
                refresh()
            }.onFailure { error ->
                _state.update { it.copy(message = readableMessage(error, "Не удалось удалить пользователя.")) }
            }
            // runCatching catches the error, so loading is cleared on both success and failure.
            setLoading(false)
        }
    }

    fun assignOrganizationOneCAppToUser(userId: String, appId: String) {
        val current = _state.value
        if (!canManageUsers(current)) {
            _state.update { it.copy(message = "Управление доступом к 1С доступно только администратору.") }
            return
        }
        val oneCApps = current.snapshot.organization?.let { organization ->
            objectListField(organization, "oneCApps")
        }.orEmpty()
        val normalizedAppId = appId.lowercase(Locale.ROOT)
        // An exact id match or a match on the lowercased identity both count. If neither matches,
        // the first configured app is assigned.
        val oneCApp = oneCApps.firstOrNull { app ->
            stringField(app, "id") == appId ||
                oneCIdentity(app) == normalizedAppId
        } ?: oneCApps.firstOrNull()
        if (oneCApp == null) {
            _state.update { it.copy(message = "Сначала добавьте базу 1С в настройках организации.") }
            return
        }
        // distinctBy keeps the first match, so an app already assigned keeps its existing entry
        // and assigning it again changes nothing.
        updateUserOneCApps(
            userId = userId,
            failureMessage = "Не удалось назначить базу 1С.",
            updater = { apps -> (apps + oneCApp).distinctBy { oneCIdentity(it) } }
        )
    }
}
