/*
 * Exercises chat through the Compose UI and checks each result both in the server's stored data
 * and in the controller's state. team seeds two users plus channels that both belong to, and
 * messages narrows the server's messages to one channel. select waits until the controller's
 * snapshot holds the target message and nothing is sending before clicking the bubble. Actions by
 * the other side go through peer(bob) and RealtimeClient, which drive realtime updates into the
 * app. The voice test reads a private controller field by reflection to give the recording
 * content.
 */
package ru.obsatec.app

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Chat list, sending, message actions, attachments, voice, stickers, polls, channels, realtime. */
class ChatTest : AppTest() {
    private lateinit var me: UserDto
    private lateinit var bob: UserDto

    /**
     * Returns the seeded channels in argument order, so team("Альфа", "Бета") destructures into
     * alpha and beta.
     */
    private fun team(vararg channels: String): List<ChannelDto> {
        me = user("Анна Смирнова", "anna@obsatec.test")
        bob = user("Борис Новиков", "bob@obsatec.test")
        return channels.map { server.seedChannel(it, listOf(me.id, bob.id)) }
    }

    /**
     * Reads the server each time, so every call sees the latest stored messages.
     */
    private fun messages(channel: ChannelDto) = server.messages().filter { it.channelId == channel.id }

    /** Opens the action sheet of the message bubble showing [text] (once the app holds it and the composer is clear). */
    private fun select(text: String) {
        // Matching a poll's question as well as the content lets this also select poll messages by
        // their question. substring = false avoids clicking another bubble that only contains the
        // text.
        waitFor { !state().sending && state().snapshot.messages.any { it.content == text || it.poll?.question == text } }
        click(text, substring = false)
    }

    @Test
    fun chatListOpenBackPinReorderAndMute() {
        val (alpha, beta) = team("Альфа", "Бета")
        enter(me)
        openChat("Альфа")
        assertEquals(alpha.id, state().selectedChannelId)
        clickDescription("Назад")
        waitFor { state().selectedChannelId == null }
        // The first click pins one chat and the second pins the other; each step is checked on the
        // server and in local state.
        click("Закрепить")
        waitFor { server.channels().count { me.id in it.pinnedBy } == 1 && state().snapshot.channels.count { me.id in it.pinnedBy } == 1 }
        click("Закрепить")
        waitFor { server.channels().count { me.id in it.pinnedBy } == 2 && state().chatPinOrder.size == 2 }
        // With two pinned chats, one move down swaps them, which equals the captured order
        // reversed.
        val before = state().chatPinOrder
        click("Порядок закреплённых")
        click("Ниже")
        waitFor { state().chatPinOrder == before.reversed() }
        click("Готово")
        // The order is persisted as channel ids joined with "|" under "chat_pin_order".
        assertEquals(before.reversed().joinToString("|"), app.getSharedPreferences("obsatec_native_android", Context.MODE_PRIVATE).getString("chat_pin_order", ""))
        click("Уведомления")
        waitText("Уведомления чата выключены.")
        // Exactly one channel is muted; either id is accepted because the clicked button depends
        // on list order.
        val muted = app.getSharedPreferences("obsatec_native_android", Context.MODE_PRIVATE).getStringSet(ObsatecController.KEY_MUTED_CHANNELS, emptySet())!!
        assertEquals(1, muted.size)
        assertTrue(muted.single() in setOf(alpha.id, beta.id))
    }

    @Test
    fun sendWithReplyConfidentialAndSchedule() {
        val (general) = team("Общий")
        enter(me)
        openChat("Общий")
        // A whitespace-only draft must show no send button at all.
        composer().performTextReplacement("   ")
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasContentDescription("Отправить")).fetchSemanticsNodes().isEmpty())
        sendText("Привет всем")
        waitFor { messages(general).any { it.content == "Привет всем" } }
        select("Привет всем")
        click("Ответить")
        waitText("Ответ")
        sendText("Это ответ")
        waitFor { messages(general).any { it.content == "Это ответ" } }
        // The reply is linked to the original through replyToId.
        assertEquals(messages(general).first { it.content == "Привет всем" }.id, messages(general).first { it.content == "Это ответ" }.replyToId)
        waitFor { !state().sending }
        click("Конфиденциально")
        sendText("Секрет")
        waitFor { messages(general).any { it.content == "Секрет" } }
        assertTrue(messages(general).first { it.content == "Секрет" }.isConfidential)
        waitFor { !state().sending }
        click("Отложить")
        // Scheduling mode changes the send label to one starting with "Отправить ".
        waitText("Отправить ", substring = true)
        sendText("Позже")
        waitFor { messages(general).any { it.content == "Позже" } }
        val later = messages(general).first { it.content == "Позже" }
        assertEquals("pending", later.scheduledStatus)
        // The scheduled time must lie more than 3,000,000 ms, which is 50 minutes, after the
        // current time.
        assertTrue(later.scheduledAt!! > System.currentTimeMillis() + 3_000_000L)
        waitText("отложено до", substring = true)
        // Reply and confidential settings do not carry over: the scheduled message has neither.
        assertTrue(!later.isConfidential && later.replyToId == null)
    }

    @Test
    fun messageActionsEditReactSaveRemindPinThreadDelete() {
        val (general) = team("Общий")
        enter(me)
        openChat("Общий")
        sendText("Исходный текст")
        waitFor { messages(general).any { it.content == "Исходный текст" } }
        // first() is this message, since it is the only one in the channel.
        val id = messages(general).first().id
        // Re-reads the server on every call, so the waits below see the edits as they land.
        fun message() = server.messages().first { it.id == id }
        select("Исходный текст")
        click("Изменить")
        type("Текст", "Новый текст")
        // "#Work, ops" must be stored as ["work", "ops"]: the # is dropped, the case is lowered
        // and the space after the comma is trimmed.
        type("Теги", "#Work, ops")
        click("Сохранить изменения")
        waitFor { message().content == "Новый текст" }
        assertEquals(listOf("work", "ops"), message().tags)
        assertNotNull(message().editedAt)
        waitText("изменено", substring = true)
        select("Новый текст")
        click("👍")
        // Reactions map each emoji to the ids of the users who chose it.
        waitFor { message().reactions["👍"] == listOf(me.id) }
        select("Новый текст")
        click("Сохранить")
        waitFor { me.id in message().savedBy }
        select("Новый текст")
        click("Напомнить через час")
        waitFor { message().reminders.any { it.userId == me.id } }
        select("Новый текст")
        click("Закрепить")
        waitFor { id in server.channels().first { it.id == general.id }.pinnedMessages }
        waitText("Закреплено")
        // bob's message with replyTo set to this id creates the thread whose reply count the
        // bubble then shows.
        val (api, token) = peer(bob)
        runBlocking { api.createMessage(server.url, token, general.id, text = "Ответ Бориса", replyTo = id) }
        waitText("Ответов: 1")
        click("Ответов: 1")
        waitText("Ветка")
        assertTrue(has("Ответы"))
        click("Закрыть")
        select("Новый текст")
        click("Удалить")
        waitFor { message().deletedAt != null }
        waitText("Сообщение удалено")
    }

    @Test
    fun attachmentsPhotoVideoFileAndOpen() {
        val (general) = team("Общий")
        enter(me)
        openChat("Общий")
        clickDescription("Прикрепить")
        // TestFiles.uri exposes the given bytes under a content uri; the upload bytes are compared
        // to prove the file reached the server unchanged.
        pick(TestFiles.uri(app, "report.pdf", "%PDF-1.4 отчёт".toByteArray()))
        waitFor { messages(general).any { m -> m.attachments.any { it.name.endsWith("report.pdf") } } && !state().sending }
        assertEquals("%PDF-1.4 отчёт", server.uploads().first { it.name.endsWith("report.pdf") }.bytes.toString(Charsets.UTF_8))
        clickDescription("Фото")
        pick(TestFiles.uri(app, "photo.png", byteArrayOf(1, 2, 3)))
        // The photo picker's upload must keep the image/png mime type.
        waitFor { messages(general).any { m -> m.attachments.any { it.name.endsWith("photo.png") && it.mimeType == "image/png" } } && !state().sending }
        clickDescription("Ещё")
        click("Видео")
        pick(TestFiles.uri(app, "clip.mp4", byteArrayOf(4, 5, 6)))
        waitFor { messages(general).any { m -> m.attachments.any { it.name.endsWith("clip.mp4") && it.type == "video" } } && !state().sending }
        waitText("report.pdf", substring = true)
        click("report.pdf", substring = true)
        // Opening an attachment starts an ACTION_VIEW intent whose data points into the server's
        // /uploads/ path.
        val view = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().startsWith(server.url + "/uploads/"))
        // A picked file that cannot be read sends nothing and says so.
        clickDescription("Прикрепить")
        // This uri names a file that does not exist: an error is set and the message count stays
        // at the three sent above.
        pick(android.net.Uri.parse("content://${TestFiles.AUTHORITY}/missing.pdf"))
        waitFor { state().error != null }
        assertEquals(3, messages(general).size)
    }

    /**
     * Reads the private voiceRecordingFile through reflection; null means no recording file is
     * set.
     */
    private fun recordingFile(): File? =
        ObsatecController::class.java.getDeclaredField("voiceRecordingFile").apply { isAccessible = true }.get(controller()) as File?

    @Test
    fun voiceMessageRecordSendAndTranscribe() {
        val (general) = team("Общий")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        enter(me)
        openChat("Общий")
        clickDescription("Голосовое сообщение")
        waitFor { state().recordingVoice }
        clickDescription("Остановить запись")
        // Stopping at once yields a too-short message and sends nothing.
        waitText("Голосовое сообщение получилось слишком коротким.")
        clickDescription("Голосовое сообщение")
        waitFor { state().recordingVoice }
        // Gives the recording file content; the transcript asserted below must equal exactly this
        // text.
        recordingFile()!!.writeText("Созвон в пятницу в десять")
        clickDescription("Остановить запись")
        waitFor { messages(general).any { m -> m.attachments.any { it.type == "audio" } } }
        waitText("🎤 ", substring = true)
        waitFor { !state().sending && state().snapshot.messages.any { m -> m.attachments.any { it.type == "audio" } } }
        click("Расшифровать")
        waitFor { messages(general).single().attachments.single().transcript == "Созвон в пятницу в десять" }
        waitText("Созвон в пятницу в десять")
    }

    @Test
    fun stickersAddSendAndEmojiIntoDraft() {
        val (general) = team("Общий")
        enter(me)
        openChat("Общий")
        clickDescription("Ещё")
        click("Стикер")
        waitText("Загрузите свой первый стикер")
        click("+ Стикер")
        // A PDF is refused as a sticker; only the later PNG is stored.
        pick(TestFiles.uri(app, "notes.pdf", byteArrayOf(9)))
        waitText("Выберите изображение для стикера.")
        click("+ Стикер")
        pick(TestFiles.uri(app, "cat.png", byteArrayOf(7, 7, 7)))
        waitFor { server.stickers(me.id).size == 1 }
        val sticker = server.stickers(me.id).single()
        waitFor { state().snapshot.customStickers.isNotEmpty() }
        // The sticker may be shown as text or as a content description, so either matcher is
        // accepted and the first clickable match is used.
        rule.onAllNodes((hasText(sticker.name!!) or hasContentDescription(sticker.name!!)) and hasClickAction())[0].performClick()
        waitFor { messages(general).any { it.type == "sticker" } }
        // A sticker message stores the sticker's url as its content.
        assertEquals(sticker.url, messages(general).single().content)
        waitFor { !state().sending }
        clickDescription("Эмодзи")
        click("😀")
        click("🔥")
        // Emoji are appended to the draft in click order, and none of them are sent.
        assertEquals("😀🔥", state().messageDraft)
    }

    @Test
    fun pollsCreateVoteClose() {
        val (general) = team("Общий")
        enter(me)
        openChat("Общий")
        clickDescription("Ещё")
        click("Опрос")
        type("Вопрос", "Где обедаем?")
        type("Варианты, по одному в строке", "Кафе")
        click("Создать опрос")
        // A single option is refused with an error, so the poll is built again with two lines.
        waitText("Для опроса нужен вопрос и минимум два варианта ответа.")
        clickDescription("Ещё")
        click("Опрос")
        type("Вопрос", "Где обедаем?")
        type("Варианты, по одному в строке", "Кафе\nСтоловая")
        click("Создать опрос")
        waitFor { messages(general).any { it.poll != null } }
        val poll = messages(general).single().poll!!
        assertEquals(listOf("Кафе", "Столовая"), poll.options.map { it.text })
        waitText("Кафе")
        // In the unmerged tree the question appears exactly once.
        assertEquals(1, rule.onAllNodes(hasText("Где обедаем?"), useUnmergedTree = true).fetchSemanticsNodes().size)
        click("Кафе")
        // Votes map a user id to the list of option ids chosen.
        waitFor { server.messages().single().poll!!.votes[me.id] == listOf(poll.options[0].id) }
        select("Где обедаем?")
        click("Закрыть опрос")
        waitFor { server.messages().single().poll!!.closedAt != null }
        waitText("завершён", substring = true)
    }

    @Test
    fun channelsCreateSettingsAndDirectChat() {
        team()
        enter(me)
        clickDescription("Новый канал")
        click("Создать")
        waitText("Введите название канала.")
        clickDescription("Новый канал")
        type("Название", "Проект Х")
        type("Описание", "Запуск")
        click("Борис Новиков")
        click("Создать")
        waitFor { server.channels().any { it.name == "Проект Х" } }
        val created = server.channels().first { it.name == "Проект Х" }
        // Members are the creator plus the contact picked in the dialog.
        assertEquals(setOf(me.id, bob.id), created.members.toSet())
        waitFor { state().selectedChannelId == created.id }
        clickDescription("Настройки")
        type("Описание", "Запуск в марте")
        click("Сохранить")
        waitFor { server.channels().first { it.id == created.id }.description == "Запуск в марте" }
        clickDescription("Назад")
        openTab("Контакты")
        click("Борис Новиков")
        // Clicking a contact opens a DM holding exactly the two users.
        waitFor { server.channels().any { it.type == "DM" && it.members.toSet() == setOf(me.id, bob.id) } }
        val direct = server.channels().first { it.type == "DM" }
        waitFor { state().selectedChannelId == direct.id }
        assertTrue(has("Борис Новиков"))
    }

    @Test
    fun realtimeMessagesChannelsUsersPresenceConferences() {
        val (general) = team("Общий")
        enter(me)
        // Both the server's socket and the app's realtime flag must report a connection.
        waitFor { server.chatConnected(me.id) && state().realtimeConnected }
        // Polls until more than 1,500 ms of wall-clock time has passed after connecting, before
        // bob acts.
        val settle = System.currentTimeMillis()
        waitFor { System.currentTimeMillis() - settle > 1_500 }
        val (api, token) = peer(bob)
        runBlocking { api.createMessage(server.url, token, general.id, text = "Новости от Бориса") }
        waitText("Новости от Бориса")
        // A channel seeded straight on the server must reach the list through realtime alone.
        server.seedChannel("Канал из сети", listOf(me.id, bob.id))
        waitText("Канал из сети")
        val bobSocket = RealtimeClient(api)
        // Callbacks are empty; connecting marks bob online, and disconnecting at the end marks him
        // offline.
        bobSocket.connect(server.url, token, bob.id, {}, {}, {})
        waitFor { state().snapshot.users[bob.id]?.status == "online" }
        user("Вера Петрова", "vera@obsatec.test")
        openTab("Контакты")
        waitText("Вера Петрова")
        waitText("в сети")
        runBlocking { api.createConference(server.url, token, "Планёрка", general.id) }
        openMore("Конференции")
        waitText("Планёрка")
        bobSocket.disconnect()
        waitFor { state().snapshot.users[bob.id]?.status == "offline" }
    }
}
