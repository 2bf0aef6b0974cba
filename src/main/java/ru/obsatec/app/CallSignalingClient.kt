package ru.obsatec.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Call signalling over the /ws/calls socket (ticket scope "calls"): JSON frames with a "type"
 * field, each addressed to a user through "toUserId"; the server relays a frame to that user.
 */
class CallSignalingClient(
    private val api: ObsatecApiClient,
    private val http: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: WebSocket? = null
    private var connectJob: Job? = null
    // Frames sent while the ticket is still being fetched wait here and go out once the socket exists.
    private val pending = mutableListOf<String>()
    // Raised by each disconnect: a socket opened before it reports nothing more to the caller.
    @Volatile
    private var connectionGeneration = 0

    fun connect(
        serverUrl: String,
        token: String,
        currentUserId: String,
        onConnected: () -> Unit,
        onSignal: (CallSignal) -> Unit,
        onDisconnected: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // A second connect replaces the first, as in RealtimeClient.
        disconnect()
        connectJob = scope.launch {
            runCatching { api.createWebSocketTicket(serverUrl, token, "calls") }
                .onSuccess { ticket ->
                    val request = Request.Builder()
                        .url(api.webSocketUrl(serverUrl, "/ws/calls", currentUserId, ticket, token))
                        .build()
                    // Under disconnect's lock: a cancelled connect opens no socket, and a later
                    // disconnect finds this one to close.
                    synchronized(pending) {
                        if (!isActive) return@onSuccess
                        val current = connectionGeneration
                        socket = http.newWebSocket(request, object : WebSocketListener() {
                            override fun onOpen(webSocket: WebSocket, response: Response) {
                                if (current != connectionGeneration) return
                                onConnected()
                            }

                            override fun onMessage(webSocket: WebSocket, text: String) {
                                if (current != connectionGeneration) return
                                // Unknown frame types are dropped; a malformed frame is reported.
                                runCatching { parseSignal(text) }
                                    .onSuccess { signal -> signal?.let(onSignal) }
                                    .onFailure(onError)
                            }

                            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                                if (current != connectionGeneration) return
                                onDisconnected()
                            }

                            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                                if (current != connectionGeneration) return
                                onError(t)
                                onDisconnected()
                            }
                        })
                        pending.forEach { socket?.send(it) }; pending.clear()
                    }
                }
                .onFailure {
                    // A ticket request cancelled by disconnect is no failure of this connection.
                    if (!isActive) return@onFailure
                    onError(it)
                    onDisconnected()
                }
        }
    }

    fun disconnect() = synchronized(pending) {
        connectionGeneration++
        connectJob?.cancel()
        connectJob = null
        socket?.close(1000, "android-disconnect")
        socket = null
        // Frames queued for this connection never go out on a later one.
        pending.clear()
    }

    fun sendInvite(invite: CallInviteDto) {
        send(buildJsonObject {
            put("type", "call.invite")
            put("callId", invite.callId)
            put("fromUserId", invite.fromUserId)
            put("toUserId", invite.toUserId)
            put("invite", json.encodeToJsonElement(CallInviteDto.serializer(), invite))
        })
    }

    fun sendAccepted(invite: CallInviteDto, userId: String) = sendToPeer("call.accepted", invite, userId)

    fun sendDeclined(invite: CallInviteDto, userId: String) = sendToPeer("call.declined", invite, userId)

    fun sendBusy(invite: CallInviteDto, userId: String) = sendToPeer("call.busy", invite, userId)

    fun sendInviteReceived(invite: CallInviteDto, userId: String) = sendToPeer("call.invite.received", invite, userId)

    fun sendInvitePresented(invite: CallInviteDto, userId: String) = sendToPeer("call.invite.presented", invite, userId)

    fun sendHangup(invite: CallInviteDto, userId: String, peerUserId: String, reason: String) {
        send(buildJsonObject {
            put("type", "call.hangup")
            put("callId", invite.callId)
            put("fromUserId", userId)
            put("toUserId", peerUserId)
            put("reason", reason)
        })
    }

    /** The peer is whichever side of the invite is not [userId]. */
    private fun sendToPeer(type: String, invite: CallInviteDto, userId: String) {
        send(buildJsonObject {
            put("type", type)
            put("callId", invite.callId)
            put("fromUserId", userId)
            put("toUserId", if (invite.fromUserId == userId) invite.toUserId else invite.fromUserId)
        })
    }

    private fun send(frame: JsonObject) = synchronized(pending) {
        socket?.send(frame.toString()) ?: pending.add(frame.toString())
    }

    private fun parseSignal(text: String): CallSignal? {
        val root = json.parseToJsonElement(text).jsonObject
        val type = root["type"]?.jsonPrimitive?.content ?: return null
        val callId = root["callId"]?.jsonPrimitive?.content.orEmpty()
        val toUserId = root["toUserId"]?.jsonPrimitive?.content.orEmpty()
        return when (type) {
            "call.invite" -> CallSignal.Invite(json.decodeFromJsonElement(CallInviteDto.serializer(), root["invite"] ?: return null))
            "call.accepted" -> CallSignal.InviteAccepted(callId, toUserId)
            "call.declined" -> CallSignal.InviteDeclined(callId, toUserId)
            "call.busy" -> CallSignal.Busy(callId, toUserId)
            "call.hangup" -> CallSignal.Hangup(callId, toUserId)
            else -> null
        }
    }
}
