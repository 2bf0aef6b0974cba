package ru.obsatec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController internal constructor(
    internal val scope: CoroutineScope,
    private val secrets: SecureSecretStore,
    internal val api: ObsatecApiClient,
    internal val _state: MutableStateFlow<ObsatecUiState>,
    private val state: StateFlow<ObsatecUiState>,
) {
    companion object

    fun refresh() {
        // The URL and token are read once here, so the launched request uses these values even if
        // the state changes meanwhile.
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            try {
                val response = api.bootstrap(current.serverUrl, current.token)
                applySnapshot(response.snapshot)
                // The catalog is fetched only after bootstrap succeeds, so a failed bootstrap
                // shows a single error and leaves the catalog untouched.
                refreshMarketplaceCatalog()
            } catch (error: Throwable) {
                _state.update { it.copy(errorMessage = error.readableMessage("Не удалось обновить данные.")) }
            }
        }
    }

    fun refreshMarketplaceCatalog() {
        val current = _state.value
        if (current.serverUrl.isBlank() || current.token.isBlank()) return
        scope.launch {
            _state.update { it.copy(marketplaceLoading = true) }
            try {
                val response = api.getMarketplaceCatalog(current.serverUrl, current.token)
                _state.update { it.copy(marketplaceApps = response.apps, marketplaceLoading = false) }
            } catch (error: Throwable) {
                // A catalog failure sets no error message and keeps the previous app list; only
                // the loading flag is reset.
                _state.update { it.copy(marketplaceLoading = false) }
            }
        }
    }

    fun saveMailPassword(password: String) {
        val snapshot = _state.value
        // Without a signed-in user there is no key, so the call does nothing.
        val currentUserId = snapshot.currentUserId ?: return
        val normalized = password.trim()
        if (normalized.isBlank()) {
            _state.update { it.copy(errorMessage = "Введите пароль почты или пароль приложения.") }
            return
        }
        // The key combines server URL and user id, so each account on each server keeps its own
        // password.
        val success = secrets.putString(mailPasswordKey(snapshot.serverUrl, currentUserId), normalized)
        if (!success) {
            _state.update { it.copy(errorMessage = "Не удалось сохранить пароль в Android Keystore.") }
            return
        }
        _state.update {
            it.copy(
                hasStoredMailPassword = true,
                message = "Пароль почты защищён Android Keystore.",
                errorMessage = null
            )
        }
    }

    fun clearMailPassword() {
        val snapshot = _state.value
        val currentUserId = snapshot.currentUserId ?: return
        secrets.remove(mailPasswordKey(snapshot.serverUrl, currentUserId))
        // The flag is cleared even if removal reported nothing.
        _state.update { it.copy(hasStoredMailPassword = false, message = "Пароль почты удален с устройства.") }
    }

    fun testMail(password: String = "", connectorScope: String = "") {
        val current = _state.value
        val effectivePassword = resolveMailPassword(current, password)
        if (effectivePassword.isBlank()) {
            _state.update { it.copy(errorMessage = "Введите пароль почты или пароль приложения.") }
            return
        }
        scope.launch {
            _state.update { it.copy(mailTesting = true, errorMessage = null) }
            try {
                val response = api.testMail(current.serverUrl, current.token, effectivePassword, connectorScope)
                // A typed password is stored only after the server accepts it; a blank argument
                // means no new password was typed, so nothing is saved.
                if (password.isNotBlank()) saveMailPassword(password)
                _state.update {
                    it.copy(
                        mailTesting = false,
                        message = response.message.ifBlank { "Подключение к почте проверено." }
                    )
                }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        mailTesting = false,
                        errorMessage = error.readableMessage("Не удалось проверить почту.")
                    )
                }
            }
        }
    }

}
