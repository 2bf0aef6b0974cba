package ru.obsatec.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obsatec.server.ObsatecServer

/** The push service's notifications and tapping them. */
class PushNotificationsTest : AppTest() {
    private lateinit var me: UserDto
    private lateinit var bob: UserDto
    private lateinit var general: ChannelDto

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Logs in once (token registered), then leaves the app so the server pushes instead of using sockets. */
    private fun offline() {
        me = user("Анна Смирнова", "anna@obsatec.test")
        bob = user("Борис Новиков", "bob@obsatec.test")
        general = server.seedChannel("Общий", listOf(me.id, bob.id))
        enter(me)
        waitFor { server.pushTokens(me.id).isNotEmpty() && server.callsConnected(me.id) }
        scenario!!.close()
        scenario = null
        waitFor { !server.chatConnected(me.id) && !server.callsConnected(me.id) }
    }

    /** The server's next push for me, delivered to the real service; returns the notification it posted. */
    private fun deliverPush(kind: String, callId: String? = null): Notification {
        val before = notifications.toSet()
        val wanted = { p: ObsatecServer.Push -> p.userId == me.id && p.data["kind"] == kind && (callId == null || p.data["callId"] == callId) }
        waitFor { server.pushes().any(wanted) }
        val push = server.pushes().last(wanted)
        val service = Robolectric.buildService(ObsatecFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(push.data))
        return notifications.single { it !in before }
    }

    private fun Notification.intent(action: Notification.Action? = null): Intent =
        shadowOf(action?.actionIntent ?: contentIntent).savedIntent

    @Test
    fun serviceNotifiesMessagesAndCallsAndRegistersNewToken() {
        offline()
        val (api, token) = peer(bob)
        runBlocking { api.createMessage(server.url, token, general.id, text = "Срочно зайди") }
        val message = deliverPush("message")
        assertEquals("obsatec_messages", message.channelId)
        assertEquals("Срочно зайди", message.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(message.intent().getStringExtra(MainActivity.EXTRA_NOTIFICATION_PAYLOAD)!!.contains(general.id))
        Phone(bob).invite(me, "call-1")
        val call = deliverPush("call", "call-1")
        assertEquals("obsatec_calls", call.channelId)
        assertEquals(Notification.CATEGORY_CALL, call.category)
        assertEquals(listOf("Отклонить", "Ответить"), call.actions.map { it.title.toString() })
        assertEquals(listOf("decline", "accept"), call.actions.map { call.intent(it).getStringExtra(MainActivity.EXTRA_NOTIFICATION_ACTION) })
        // A muted chat posts no message notification.
        app.getSharedPreferences("obsatec_native_android", Context.MODE_PRIVATE).edit().putStringSet(ObsatecController.KEY_MUTED_CHANNELS, setOf(general.id)).commit()
        val service = Robolectric.buildService(ObsatecFirebaseMessagingService::class.java).create().get()
        val count = notifications.size
        service.onMessageReceived(RemoteMessage(mapOf("kind" to "message", "channelId" to general.id, "title" to "Общий", "body" to "тихо")))
        assertEquals(count, notifications.size)
        service.onNewToken("fresh-token-2")
        waitFor { "fresh-token-2" in server.pushTokens(me.id) }
    }

    @Test
    fun tappingNotificationsOpensChannelAndAnswersOrDeclinesCall() {
        offline()
        val (api, token) = peer(bob)
        runBlocking { api.createMessage(server.url, token, general.id, text = "Срочно зайди") }
        launch(deliverPush("message").intent())
        waitFor { runCatching { state().selectedChannelId == general.id }.getOrDefault(false) }
        waitText("Срочно зайди")
        // The message it points at keeps its highlight for a moment, then the focus clears.
        assertEquals(server.messages().single().id, state().focusedMessageId)
        passTime(2_100)
        waitFor { state().focusedMessageId == null }
        scenario!!.close()
        waitFor { !server.callsConnected(me.id) }
        val phone = Phone(bob)
        phone.invite(me, "call-1")
        val ring = deliverPush("call", "call-1")
        launch(ring.intent(ring.actions.first { it.title.toString() == "Ответить" }))
        waitText("Звонок идёт")
        assertEquals("call-1", phone.await<CallSignal.InviteAccepted>().callId)
        scenario!!.close()
        waitFor { !server.callsConnected(me.id) }
        phone.invite(me, "call-2")
        val second = deliverPush("call", "call-2")
        launch(second.intent(second.actions.first { it.title.toString() == "Отклонить" }))
        waitText("Звонок отклонён")
        assertEquals("call-2", phone.await<CallSignal.InviteDeclined>().callId)
    }
}
