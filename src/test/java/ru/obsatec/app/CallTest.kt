/*
 * Drives call features end to end through the Compose UI against the test server: outgoing and
 * incoming one-to-one calls, conferences with recording and transcript, a channel group call, and
 * the calls history with call-back. Each test seeds two users through seedTeam, signs in with
 * enter, and usually waits for call signaling to connect before a call is placed or received. A
 * Phone built for bob or another user plays the remote side: await blocks until a signal sent by
 * the app arrives, and its client sends invites, accepts and hangups back. Media checks read the
 * last connected LiveKit Room, so room() is only called once the screen reports a running call or
 * conference.
 */
package ru.obsatec.app

import android.Manifest
import android.content.Context
import android.media.AudioManager
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** 1:1 calls, conferences and channel group calls, calls history. */
class CallTest : AppTest() {
    /**
     * Set by seedTeam; reading either before seedTeam runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var me: UserDto
    private lateinit var bob: UserDto

    /**
     * Creates both users, an unnamed DM channel between them and one PRIVATE channel per given
     * name. It also grants RECORD_AUDIO and CAMERA on the Robolectric application shadow before
     * any call starts.
     */
    private fun seedTeam(vararg privateChannels: String) {
        me = user("Анна Смирнова", "anna@obsatec.test")
        bob = user("Борис Новиков", "bob@obsatec.test")
        server.seedChannel("", listOf(me.id, bob.id), type = "DM")
        privateChannels.forEach { server.seedChannel(it, listOf(me.id, bob.id), type = "PRIVATE") }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /**
     * Takes the most recently connected room; last() throws NoSuchElementException when no room is
     * connected.
     */
    private fun room(): Room = Room.connectedRooms().last()

    /** Microphone off, camera on, speaker on through the buttons of the call or conference screen. */
    private fun toggleMedia(room: Room) {
        click("Выкл. микр.")
        waitText("Микрофон")
        assertFalse(room.localParticipant.isMicrophoneEnabled)
        click("Видео")
        waitText("Выкл. видео")
        assertTrue(room.localParticipant.isCameraEnabled)
        click("Динамик")
        waitText("Динамик вкл.")
    }

    /** The last node with [text]: overlays are drawn after the workspace (whose header also has "Выйти"). */
    private fun clickLast(text: String) = click(text, rule.onAllNodes(androidx.compose.ui.test.hasText(text) and androidx.compose.ui.test.hasClickAction()).fetchSemanticsNodes().size - 1)

    @Test
    fun outgoingCallTogglesRemoteVideoBusyAndHangup() {
        seedTeam()
        enter(me)
        waitFor { state().callSignalingConnected }
        val phone = Phone(bob)
        openChat("Борис Новиков")
        clickDescription("Аудиозвонок")
        // The callId of this invite is reused later to match the hangup signal and to find the
        // call record on the server.
        val invite = phone.await<CallSignal.Invite>().invite
        assertEquals(me.id, invite.fromUserId)
        waitText("Аудиозвонок...")
        // The accept comes from bob's side, which moves the app's screen to the in-progress state.
        phone.client.sendAccepted(invite, bob.id)
        waitText("Звонок идёт")
        val room = room()
        toggleMedia(room)
        // isSpeakerphoneOn is deprecated, hence the suppression; this confirms that the speaker
        // toggle reached the system AudioManager.
        @Suppress("DEPRECATION")
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        // A remote track counts as shown once at least one renderer is attached to it.
        val camera = VideoTrack("bob-cam")
        room.subscribeRemoteTrack(camera)
        waitFor { camera.attachedRenderers.isNotEmpty() }
        // A third caller meanwhile gets "busy".
        val vera = Phone(user("Вера Петрова", "vera@obsatec.test"))
        // A second invite to me while a call is active must be answered with Busy carrying that
        // invite's own callId.
        vera.invite(me, "vera-call")
        assertEquals("vera-call", vera.await<CallSignal.Busy>().callId)
        click("Завершить")
        assertEquals(invite.callId, phone.await<CallSignal.Hangup>().callId)
        waitText("Звонок завершён")
        waitFor { room.state == Room.State.DISCONNECTED }
        // The server's call record is found by the invite's id, and its status must read
        // "completed" after a local hangup.
        assertEquals("completed", server.calls().first { it["id"]?.jsonPrimitive?.content == invite.callId }["status"]?.jsonPrimitive?.content)
    }

    @Test
    fun incomingCallRingDeclineAcceptAndRemoteHangup() {
        seedTeam()
        enter(me)
        waitFor { state().callSignalingConnected }
        val phone = Phone(bob)
        phone.invite(me, "call-1")
        waitText("Входящий аудиозвонок")
        assertTrue(has("Борис Новиков"))
        click("Отклонить")
        assertEquals("call-1", phone.await<CallSignal.InviteDeclined>().callId)
        waitText("Звонок отклонён")
        // Lets the "declined" screen time out before the next invite; the same 1,600 ms wait later
        // leaves the phase Idle.
        passTime(1_600)
        phone.invite(me, "call-2")
        waitText("Принять")
        click("Принять")
        assertEquals("call-2", phone.await<CallSignal.InviteAccepted>().callId)
        waitText("Звонок идёт")
        assertTrue(room().localParticipant.isMicrophoneEnabled)
        // The hangup is built by hand for "call-2", from bob to me, so the app sees the remote
        // side end the call.
        phone.client.sendHangup(CallInviteDto("call-2", bob.id, me.id, "audio", 0), bob.id, me.id, "remote-hangup")
        waitText("Звонок завершён")
        passTime(1_600)
        assertEquals(NativeCallPhase.Idle, state().call.phase)
    }

    @Test
    fun conferencesCreateJoinTogglesRecordingTranscriptLeaveAndChannelGroupCall() {
        // The private channel is used at the end of the test for a group call.
        seedTeam("Команда")
        enter(me)
        openMore("Конференции")
        click("Создать")
        // An empty title shows a validation message; the conference is only created on the second
        // click, after a title is typed.
        waitText("Введите название конференции.")
        type("Название конференции", "Планёрка")
        click("Создать")
        waitFor { server.conferences().any { it.title == "Планёрка" } }
        // single() also proves that the empty-title attempt stored no conference.
        val conference = server.conferences().single()
        click("Войти")
        waitText("Конференция идёт")
        val room = room()
        toggleMedia(room)
        room.subscribeRemoteTrack(VideoTrack("bob-cam"))
        waitFor { state().conference.remoteVideoTracks.size == 1 }
        click("Записать")
        // Recording state is polled on the server by conference id, first becoming active, then
        // inactive.
        waitFor { server.recording(conference.id)?.active == true }
        waitText("Стоп запись")
        click("Стоп запись")
        waitFor { server.recording(conference.id)?.active == false }
        waitText("Записать")
        click("Расшифровать")
        waitText("Конференция «Планёрка»", substring = true)
        // The workspace header also shows "Выйти", so the overlay's button is the last match.
        clickLast("Выйти")
        waitText("Конференция завершена")
        waitFor { room.state == Room.State.DISCONNECTED }
        passTime(1_600)
        openTab("Чаты")
        openChat("Команда")
        clickDescription("Аудиозвонок")
        // An audio call from a group channel creates a conference bound to that channel's id
        // instead of a one-to-one invite.
        waitFor { server.conferences().any { it.channelId == server.channels().first { c -> c.name == "Команда" }.id } }
        waitText("Конференция идёт")
    }

    @Test
    fun callsHistoryAndCallBack() {
        seedTeam()
        val phone = Phone(bob)
        // The invite is sent before me signs in; a hangup with reason "no-answer" makes the server
        // record the call as missed.
        val missed = phone.invite(me, "missed-call")
        phone.client.sendHangup(missed, bob.id, me.id, "no-answer")
        waitFor { server.calls().any { it["status"]?.jsonPrimitive?.content == "missed" } }
        enter(me)
        waitFor { state().callSignalingConnected }
        openMore("Звонки")
        waitText("Звонки: 1")
        waitText("Входящий", substring = true)
        click("Перезвонить")
        // Calling back sends a fresh invite from me to bob, and the app enters the outgoing
        // Calling phase.
        val back = phone.await<CallSignal.Invite>().invite
        assertEquals(me.id, back.fromUserId)
        assertEquals(bob.id, back.toUserId)
        waitFor { state().call.phase == NativeCallPhase.Calling && state().call.outgoing }
    }
}
