package ru.obsatec.app

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obsatec.keystore.AndroidKeyStoreProvider

/** Calendar, mail, notes, materials, AI bot, tools, marketplace, admin, section order. */
class MoreSectionsTest : AppTest() {
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    private fun organizationWithBuh(entitlements: List<String> = emptyList()) {
        server.organization = buildJsonObject {
            put("id", "org-1"); put("name", "Obsatec")
            putJsonArray("oneCApps") { addJsonObject { put("id", "buh"); put("name", "Бухгалтерия"); put("url", "https://1c.example/buh") } }
            putJsonArray("entitlements") { entitlements.forEach { add(it) } }
        }
    }

    @Test
    fun calendarEventsAndAddEvent() {
        signedIn()
        openMore("Календарь")
        waitText("Событий нет")
        click("Добавить событие")
        waitText("Введите название события.")
        type("Название события", "Демо для клиента")
        type("Начало (дд.мм.гггг чч:мм)", "20.12.2026 10:00")
        type("Длительность, мин", "5")
        click("Добавить событие")
        waitFor { server.events().any { it.text("title") == "Демо для клиента" } }
        val event = server.events().single()
        val start = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).parse("20.12.2026 10:00")!!.time
        assertEquals(start, event.text("start")!!.toLong())
        assertEquals(start + 15 * 60_000L, event.text("end")!!.toLong())
        waitText("20.12.2026 10:00 – 20.12.2026 10:15")
    }

    @Test
    fun mailPasswordInKeystoreTestSyncSend() {
        val me = server.seedUser("Анна Смирнова", "anna@obsatec.test", "secret-1", mailPassword = "mail-pw")
        enter(me)
        openMore("Почта")
        waitText("Пароль почты не сохранён.")
        click("Сохранить пароль")
        waitText("Введите пароль почты или пароль приложения.")
        type("Пароль почты", "wrong-pw")
        waitFor { !state().mailLoading }
        click("Проверить")
        waitFor { state().error != null && !state().mailLoading && state().error != "Введите пароль почты или пароль приложения." }
        assertFalse(state().mailPasswordStored)
        type("Пароль почты", "mail-pw")
        click("Сохранить пароль")
        waitText("Пароль почты сохранён в Android Keystore.")
        assertTrue(AndroidKeyStoreProvider.aliases().isNotEmpty())
        waitFor { !state().mailLoading }
        click("Проверить")
        waitText("Вход в", substring = true)
        type("Кому", "anna@obsatec.test")
        type("Тема", "Отчёт за неделю")
        type("Текст письма", "Всё готово")
        click("Отправить")
        waitFor { server.mailOutbox().any { it.subject == "Отчёт за неделю" } }
        waitFor { !state().mailLoading }
        click("Синхронизировать")
        waitText("Синхронизировано писем", substring = true)
        waitText("Отчёт за неделю")
        waitFor { !state().mailLoading }
        click("Удалить пароль")
        waitText("Пароль почты не сохранён.")
    }

    @Test
    fun notesAndTasksAddToggleDelete() {
        val me = signedIn()
        openMore("Заметки")
        click("Заметка")
        waitText("Введите текст заметки.")
        type("Текст заметки", "Купить молоко")
        click("Заметка")
        waitFor { server.notes().any { it.text("content") == "Купить молоко" && it.text("kind") == "note" && it.text("userId") == me.id } }
        waitFor { state().snapshot.notes.size == 1 && !state().loading }
        type("Текст заметки", "Позвонить поставщику")
        click("Задача")
        waitFor { server.notes().any { it.text("content") == "Позвонить поставщику" && it.text("kind") == "task" } }
        waitText("Позвонить поставщику")
        waitFor { state().snapshot.notes.size == 2 && !state().loading }
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor { server.notes().first { it.text("content") == "Купить молоко" }.text("isDone") == "true" }
        waitFor { !state().loading && state().snapshot.notes.any { it["isDone"]?.jsonPrimitive?.content == "true" } }
        click("Удалить", 0)
        waitFor { server.notes().map { it.text("content") } == listOf("Купить молоко") }
    }

    @Test
    fun materialsListAndOpen() {
        val me = user("Анна Смирнова", "anna@obsatec.test")
        val channel = server.seedChannel("Общий", listOf(me.id))
        val (api, token) = peer(me)
        val file = AttachmentDto("att-1", "file", server.url + "/uploads/att-1/plan.pdf", "plan.pdf", "1 КБ", "application/pdf")
        runBlocking { api.createMessage(server.url, token, channel.id, attachments = listOf(file)) }
        enter(me)
        openMore("Материалы")
        waitText("Материалы: 1")
        waitText("plan.pdf")
        click("Открыть")
        val view = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(file.url, view.data.toString())
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun aiBotAskAnswerClear() {
        signedIn()
        openMore("AI-бот")
        click("Спросить")
        waitText("Введите вопрос для AI-бота.")
        type("Вопрос AI-боту", "Когда релиз приложения?")
        click("Спросить")
        waitText("вопрос «Когда релиз приложения?»", substring = true)
        click("Очистить")
        waitGone("вопрос «Когда релиз приложения?»", substring = true)
        assertEquals("", state().aiResponse)
    }

    @Test
    fun toolsList() {
        organizationWithBuh()
        val me = user("Анна Смирнова", "anna@obsatec.test", role = "OWNER")
        val (api, token) = peer(me)
        val buh = buildJsonObject { put("id", "buh"); put("name", "Бухгалтерия"); put("url", "https://1c.example/buh") }
        runBlocking { api.saveUsers(server.url, token, server.users().mapValues { (id, u) -> if (id == me.id) u.copy(oneCApps = listOf(buh)) else u }) }
        enter(me)
        openMore("Инструменты")
        waitText("Бухгалтерия")
        assertTrue(has("https://1c.example/buh"))
    }

    @Test
    fun marketplaceCatalogAndRefresh() {
        signedIn()
        openMore("Маркетплейс")
        waitText("1С:Предприятие")
        assertTrue(has("CRM"))
        assertTrue(has("нет лицензии", substring = true))
        server.marketplaceApps.add(MarketplaceAppDto("tasks", "Задачи", "Трекер задач", category = "work", launchType = "web",
            platforms = MarketplacePlatformsDto(desktop = true, web = true, mobile = true)))
        waitFor { !state().marketplaceLoading }
        click("Обновить", index = 1) // the catalogue's button; the header's refresh button comes first
        waitText("Задачи")
        assertTrue(has("лицензия есть", substring = true))
    }

    @Test
    fun adminCreateDeleteUserAssignRemoveOneC() {
        organizationWithBuh()
        val me = user("Анна Смирнова", "anna@obsatec.test", role = "OWNER")
        val bob = user("Борис Новиков", "bob@obsatec.test")
        enter(me)
        openMore("Админ")
        type("Имя", "Вера Петрова")
        click("Создать пользователя")
        waitText("Введите имя, email и временный пароль пользователя.")
        type("Email", "vera@obsatec.test")
        type("Временный пароль", "temp-123")
        type("Роль (MEMBER, ADMIN, OWNER)", "admin")
        type("Должность", "Бухгалтер")
        click("Создать пользователя")
        waitFor { server.users().values.any { it.email == "vera@obsatec.test" } }
        val vera = server.users().values.first { it.email == "vera@obsatec.test" }
        assertEquals("ADMIN", vera.role)
        assertEquals("temp-123", server.passwordOf(vera.id))
        waitText("Вера Петрова")
        click("Назначить", 1)
        waitFor { server.users().getValue(bob.id).oneCApps.any { it.text("id") == "buh" } }
        waitFor { !state().loading && state().snapshot.users[bob.id]?.oneCApps?.isNotEmpty() == true }
        click("Убрать")
        waitFor { server.users().getValue(bob.id).oneCApps.isEmpty() }
        waitFor { !state().loading && state().snapshot.users[bob.id]?.oneCApps?.isEmpty() == true }
        click("Удалить", 1)
        waitFor { vera.id !in server.users() }
        waitGone("Вера Петрова")
    }

    @Test
    fun moreSectionOrderPersists() {
        signedIn()
        openTab("Ещё")
        click("Порядок")
        click("→", 0)
        waitFor { state().moreSectionOrder.take(2) == listOf("mail", "calendar") }
        click("Готово")
        scenario!!.close()
        launch()
        waitFor { runCatching { state().phase == AppPhase.Workspace }.getOrDefault(false) }
        assertEquals(listOf("mail", "calendar"), state().moreSectionOrder.take(2))
        assertEquals(10, state().moreSectionOrder.size)
    }
}
