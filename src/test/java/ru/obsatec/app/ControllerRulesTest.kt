/*
 * Tests ObsatecController directly, mostly without the UI, for which call signals it accepts,
 * ignores or delays, and for notification payloads that arrive before the workspace is ready.
 * signedInController builds a controller, goes through the server and login phases only when it
 * starts in the Server phase, and waits until the workspace has loaded. signal feeds a CallSignal
 * into the private handleCallSignal through reflection and waits for idle, so each assertion sees
 * the state after handling. Timed rules such as the busy grace period and the return to Idle are
 * checked with passTime.
 */
package ru.obsatec.app

import android.content.Context
import io.livekit.android.room.Room
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The controller's rules: call signals and notification payloads parked until the workspace is ready. */
class ControllerRulesTest : AppTest() {
    private lateinit var me: UserDto
    private lateinit var bob: UserDto

    /**
     * A stored session can start past the Server phase; login is then skipped, and only the wait
     * for a loaded workspace remains.
     */
    private fun signedInController(): ObsatecController {
        val controller = ObsatecController(app)
        if (controller.state.value.phase == AppPhase.Server) {
            controller.connectToServer(server.url)
            waitFor { controller.state.value.phase == AppPhase.Login }
            controller.login(me.email!!, "secret-1")
        }
        waitFor { controller.state.value.phase == AppPhase.Workspace && !controller.state.value.loading }
        return controller
    }

    private fun ObsatecController.signal(signal: CallSignal) {
        try {
            // Reflection is the only route to the private handler; waitForIdle lets the resulting
            // state updates settle.
            ObsatecController::class.java.getDeclaredMethod("handleCallSignal", CallSignal::class.java).apply { isAccessible = true }.invoke(this, signal)
        } catch (e: InvocationTargetException) { throw e.targetException }
        rule.waitForIdle()
    }

    private fun people() {
        me = user("Анна Смирнова", "anna@obsatec.test")
        bob = user("Борис Новиков", "bob@obsatec.test")
    }

    @Test
    fun callSignalsStaleAcceptBusyHangupDecline() {
        people()
        val dm = server.seedChannel("", listOf(me.id, bob.id), type = "DM")
        val c = signedInController()
        waitFor { c.state.value.callSignalingConnected }
        // Re-reads the state on every call, since each signal replaces it.
        val call = { c.state.value.call }
        c.openChannel(dm.id)
        c.startCall(video = false)
        val first = call().invite!!
        assertEquals(NativeCallPhase.Calling, call().phase)
        // Neither an accept for another callId nor one for the right call carrying bob.id
        // connects; the later accept carrying me.id does.
        c.signal(CallSignal.InviteAccepted("old-call", me.id))
        c.signal(CallSignal.InviteAccepted(first.callId, bob.id))
        assertEquals(NativeCallPhase.Calling, call().phase)
        // Busy on an outgoing call ends it only after the grace period.
        c.signal(CallSignal.Busy(first.callId, me.id))
        passTime(2_000)
        assertEquals(NativeCallPhase.Calling, call().phase)
        passTime(600)
        waitFor { call().phase == NativeCallPhase.Ended }
        assertEquals("Абонент занят", call().statusText)
        // An ended call returns to Idle 1,600 ms later, which makes room for a new call.
        passTime(1_600)
        assertEquals(NativeCallPhase.Idle, call().phase)
        // An accept after busy keeps the call.
        c.startCall(video = false)
        val second = call().invite!!
        c.signal(CallSignal.Busy(second.callId, me.id))
        // An accept inside the busy grace period cancels the pending end; the call is still
        // Connected 3,000 ms later.
        c.signal(CallSignal.InviteAccepted(second.callId, me.id))
        waitFor { call().phase == NativeCallPhase.Connected }
        passTime(3_000)
        assertEquals(NativeCallPhase.Connected, call().phase)
        val room = Room.connectedRooms().last()
        // Another caller meanwhile is told "busy"; the call goes on.
        val vera = Phone(user("Вера Петрова", "vera@obsatec.test"))
        // An invite while connected gets a Busy reply, and the current call's invite stays
        // unchanged.
        c.signal(CallSignal.Invite(CallInviteDto("vera-call", vera.user.id, me.id, "audio", 1L)))
        assertEquals("vera-call", vera.await<CallSignal.Busy>().callId)
        assertEquals(second.callId, call().invite?.callId)
        // A hangup for a different callId is ignored.
        c.signal(CallSignal.Hangup("other-call", me.id))
        assertEquals(NativeCallPhase.Connected, call().phase)
        c.signal(CallSignal.Hangup(second.callId, me.id))
        waitFor { call().phase == NativeCallPhase.Ended && room.state == Room.State.DISCONNECTED }
        assertEquals("Звонок завершён", call().statusText)
        passTime(1_600)
        // Incoming: an accept is not ours to take; busy ends it at once.
        c.signal(CallSignal.Invite(CallInviteDto("in-1", bob.id, me.id, "video", 1L)))
        assertEquals(NativeCallPhase.Ringing, call().phase)
        assertTrue(call().cameraEnabled && !call().outgoing)
        c.signal(CallSignal.InviteAccepted("in-1", me.id))
        assertEquals(NativeCallPhase.Ringing, call().phase)
        c.signal(CallSignal.Busy("in-1", me.id))
        waitFor { call().phase == NativeCallPhase.Ended }
        passTime(1_600)
        c.startCall(video = true)
        c.signal(CallSignal.InviteDeclined(call().invite!!.callId, me.id))
        waitFor { call().phase == NativeCallPhase.Ended }
        assertEquals("Звонок отклонён", call().statusText)
        c.close()
    }

    @Test
    fun callSignalsQueuedBeforeDisconnectNeverGoOut() {
        people()
        val phone = Phone(bob)
        val (api, token) = peer(me)
        val client = CallSignalingClient(api)
        val invite = { id: String -> CallInviteDto(id, me.id, bob.id, "audio", System.currentTimeMillis()) }
        // Sent before the client connects; after disconnect and reconnect only "after-login"
        // arrives, so this signal is dropped and never sent.
        client.sendInvite(invite("before-logout"))
        client.disconnect()
        client.connect(server.url, token, me.id, {}, {}, {}, {})
        client.sendInvite(invite("after-login"))
        phone.await<CallSignal.Invite>()
        assertEquals(listOf("after-login"), phone.signals.filterIsInstance<CallSignal.Invite>().map { it.invite.callId })
        client.disconnect()
    }

    @Test
    fun notificationPayloadsAreParkedUntilTheWorkspaceAndReplayedOnce() {
        people()
        val general = server.seedChannel("Общий", listOf(me.id, bob.id))
        val prefs = app.getSharedPreferences("obsatec_native_android", Context.MODE_PRIVATE)
        val early = ObsatecController(app)
        // The payload is parked and the action " OPEN " is stored trimmed and lower-cased. The
        // blank payload that follows does not replace the parked action.
        early.handleNotificationPayload("""{"kind":"message","channelId":"${general.id}","messageId":"m-404"}""", " OPEN ")
        early.handleNotificationPayload("   ", "accept")
        assertEquals("open", prefs.getString("pending_notification_action", null))
        early.connectToServer(server.url)
        waitFor { early.state.value.phase == AppPhase.Login }
        early.login(me.email!!, "secret-1")
        // After login the parked payload opens the channel and focuses the message, and the stored
        // payload is cleared so it replays only once.
        waitFor { early.state.value.selectedChannelId == general.id }
        assertEquals("m-404", early.state.value.focusedMessageId)
        assertEquals("", prefs.getString("pending_notification_payload", "").orEmpty())
        early.close()
        // A restored session parks a call payload while loading, then rings with the accept pending.
        val restored = ObsatecController(app)
        assertTrue(restored.state.value.loading)
        // Parked while loading, then replayed: the call rings and its callId is kept as the
        // pending accept.
        restored.handleNotificationPayload("""{"kind":"call","callId":"c9","fromUserId":"${bob.id}","toUserId":"${me.id}","type":"audio"}""", "accept")
        waitFor { restored.state.value.call.phase == NativeCallPhase.Ringing }
        assertEquals("c9", restored.state.value.call.invite?.callId)
        assertEquals("audio", restored.state.value.call.invite?.type)
        assertEquals("c9", restored.state.value.pendingNotificationAcceptCallId)
        assertEquals("", prefs.getString("pending_notification_payload", "").orEmpty())
        restored.declineIncomingCall()
        waitFor { restored.state.value.call.phase == NativeCallPhase.Ended }
        passTime(1_600)
        // A call payload for someone else rings nothing and explains after a while.
        restored.handleNotificationPayload("""{"kind":"call","callId":"c10","fromUserId":"${bob.id}","toUserId":"someone-else"}""")
        assertEquals(NativeCallPhase.Idle, restored.state.value.call.phase)
        assertNull(restored.state.value.call.invite)
        passTime(3_600)
        waitFor { restored.state.value.error?.startsWith("Если звонок ещё активен") == true }
        restored.close()
    }
}
