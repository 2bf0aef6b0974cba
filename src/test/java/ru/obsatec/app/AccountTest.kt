package ru.obsatec.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start, server, login/register/reset, logout, profile, push token. */
class AccountTest : AppTest() {
    @Test
    fun startRestoresStoredSessionElseServerScreen() {
        launch()
        assertTrue(has("Адрес сервера вашей организации"))
        val user = signedIn()
        scenario!!.close()
        launch()
        waitFor { runCatching { state().phase == AppPhase.Workspace && state().currentUserId == user.id }.getOrDefault(false) }
        waitText("Чаты")
        // A stored token the server no longer knows: back to login with the reason.
        scenario!!.close()
        SecureSecretStore(app).putString("session_token", "stale-token")
        launch()
        waitText("Войдите снова", substring = true)
        assertTrue(has("Вход"))
    }

    @Test
    fun connectChecksServerAndRejectsNonHttpAddress() {
        launch()
        type("Адрес сервера", "ftp://obsatec.example")
        click("Подключиться")
        waitText("Укажите HTTP(S)-адрес сервера", substring = true)
        type("Адрес сервера", server.url + "/")
        click("Подключиться")
        waitText("Вход")
        assertTrue(has(server.url))
    }

    @Test
    fun loginRegisterAndPasswordReset() {
        server.seedUser("Анна", "anna@obsatec.test", "secret-1", mailPassword = "mail-pw")
        connect()
        type("Email", "anna@obsatec.test")
        click("Войти")
        waitText("Введите email и пароль.")
        type("Пароль", "wrong")
        click("Войти")
        waitText("Не удалось войти. Проверьте email и пароль.")
        assertEquals(AppPhase.Login, state().phase)
        click("Забыли пароль?")
        type("Email", "anna@obsatec.test")
        click("Отправить письмо")
        waitText("письмо для восстановления", substring = true)
        click("Создать аккаунт")
        type("Имя", "Борис Новиков")
        type("Email", "boris@obsatec.test")
        type("Пароль", "pw-boris")
        click("Зарегистрироваться")
        waitFor { state().phase == AppPhase.Workspace }
        assertTrue(server.users().values.any { it.email == "boris@obsatec.test" && it.name == "Борис Новиков" })
        click("Выйти")
        waitText("Вход")
        login("boris@obsatec.test", "pw-boris")
        assertEquals(server.users().values.first { it.email == "boris@obsatec.test" }.id, state().currentUserId)
    }

    @Test
    fun logoutAndChangeServer() {
        signedIn()
        click("Выйти")
        waitText("Вход")
        assertEquals("", SecureSecretStore(app).getString("session_token"))
        click("Сменить сервер")
        waitText("Адрес сервера вашей организации")
        scenario!!.close()
        launch()
        assertTrue(has("Адрес сервера вашей организации") || has("Вход"))
        assertFalse(runCatching { state().phase == AppPhase.Workspace }.getOrDefault(false))
    }

    @Test
    fun profileEdit() {
        val user = signedIn()
        rule.onNode(hasContentDescription("Профиль")).performClick()
        waitText("Должность")
        type("Должность", "Инженер")
        type("Телефон", "+7 900 000-00-00")
        click("Уведомления включены")
        click("Сохранить")
        waitFor { server.users()[user.id]?.jobTitle == "Инженер" }
        val saved = server.users().getValue(user.id)
        assertEquals("+7 900 000-00-00", saved.phone)
        assertEquals(false, saved.notificationsEnabled)
        assertEquals("Анна Смирнова", saved.name)
    }

    @Test
    fun pushTokenRegisteredAtLoginTestedAndUnregisteredAtLogout() {
        val user = signedIn()
        waitFor { server.pushTokens(user.id).isNotEmpty() }
        val token = server.pushTokens(user.id).single()
        waitFor { state().pushRegistered }
        rule.onNode(hasContentDescription("Профиль")).performClick()
        click("Проверить push")
        waitFor { server.pushes().any { it.userId == user.id && it.fcmToken == token && it.data["kind"] == "test" } }
        waitFor { state().error?.isNotBlank() == true && !state().loading }
        click("Отмена")
        click("Выйти")
        waitFor { server.pushTokens(user.id).isEmpty() }
    }
}
