/*
 * Keeps one realtime chat WebSocket per client instance. connect drops any earlier connection,
 * fetches a ticket through the API client on an IO coroutine, then opens a socket whose URL
 * carries that ticket. Text frames are parsed into RealtimeEvent values and passed to the caller's
 * callbacks. A generation counter shared by disconnect and every listener silences sockets from
 * earlier connections, and a lock on this instance keeps opening and closing a socket from
 * interleaving.
 */
package ru.obsatec.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RealtimeClient(
    private val api: ObsatecApiClient,
    private val http: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
) {
    /**
     * Unknown keys are skipped, so extra server fields in a payload do not make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }
    /**
     * The SupervisorJob keeps a failed connect coroutine from cancelling the scope, so later
     * connect calls can still launch in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: WebSocket? = null
    private var connectJob: Job? = null
    // Raised by each disconnect: a socket opened before it reports nothing more to the caller.
    @Volatile
    private var connectionGeneration = 0

    fun connect(
        serverUrl: String,
        token: String,
        userId: String,
        onEvent: (RealtimeEvent) -> Unit,
        onClosed: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Runs first so the old socket's generation is retired before the new job is stored.
        disconnect()
        connectJob = scope.launch {
            runCatching { api.createWebSocketTicket(serverUrl, token, "chat") }
                .onSuccess { ticket ->
                    // Under disconnect's lock: a cancelled connect opens no socket, and a later
                    // disconnect finds this one to close.
                    synchronized(this@RealtimeClient) {
                        if (!isActive) return@onSuccess
                        openSocket(serverUrl, token, userId, ticket, onEvent, onClosed, onError)
                    }
                }
                .onFailure {
                    // A ticket request cancelled by disconnect is no failure of this connection.
                    if (!isActive) return@onFailure
                    // A failed ticket request is reported as an error followed by a close, the
                    // same order the socket listener uses.
                    onError(it)
                    onClosed()
                }
        }
    }

    private fun openSocket(
        serverUrl: String,
        token: String,
        userId: String,
        ticket: String,
        onEvent: (RealtimeEvent) -> Unit,
        onClosed: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val request = Request.Builder()
            .url(api.webSocketUrl(serverUrl, "/ws/chat", userId, ticket, token))
            .build()
        // Captured once per socket. If it is 3 and disconnect raises the counter to 4, every later
        // callback from this socket compares 3 with 4 and returns.
        val current = connectionGeneration
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (current != connectionGeneration) return
                // Each successful open reaches the caller as the same SnapshotRefresh event a
                // server "snapshot.refresh" message produces.
                onEvent(RealtimeEvent.SnapshotRefresh)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (current != connectionGeneration) return
                // A frame that fails to parse goes to onError while the socket stays open; a frame
                // parsed to null, such as one with an unknown type, is dropped.
                runCatching { parseEvent(text) }
                    .onSuccess { event -> event?.let(onEvent) }
                    .onFailure(onError)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A socket replaced or closed by disconnect reports no close of the current connection.
                if (current != connectionGeneration) return
                onClosed()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (current != connectionGeneration) return
                onError(t)
                onClosed()
            }
        })
    }

    fun disconnect() {
        synchronized(this) {
            // Raised before the close below, so the close callback from the socket being shut sees
            // a stale generation and never reaches the caller.
            connectionGeneration++
            connectJob?.cancel()
            connectJob = null
            // Code 1000 is the WebSocket normal-closure code.
            socket?.close(1000, "android-disconnect")
            socket = null
        }
    }

    private fun parseEvent(text: String): RealtimeEvent? {
        // A root that is not a JSON object throws here; onMessage turns that into an onError call.
        val root = json.parseToJsonElement(text).jsonObject
        // A message with no "type" field yields null and is ignored.
        val type = root["type"]?.jsonPrimitive?.content ?: return null
        // Only a snapshot refresh is meaningful without a payload
        val payload = root["payload"] ?: return if (type == "snapshot.refresh") RealtimeEvent.SnapshotRefresh else null
        return when (type) {
            "conferenceRooms.updated" -> RealtimeEvent.ConferenceRoomsUpdated(
                json.decodeFromJsonElement(ListSerializer(ConferenceRoomDto.serializer()), payload)
            )
            "channels.updated" -> RealtimeEvent.ChannelsUpdated(
                json.decodeFromJsonElement(ListSerializer(ChannelDto.serializer()), payload)
            )
            "channel.created" -> RealtimeEvent.ChannelCreated(
                json.decodeFromJsonElement(ChannelDto.serializer(), payload)
            )
            "channel.updated" -> RealtimeEvent.ChannelUpdated(
                json.decodeFromJsonElement(ChannelDto.serializer(), payload)
            )
            "users.updated" -> RealtimeEvent.UsersUpdated(
                json.decodeFromJsonElement(MapSerializer(String.serializer(), UserDto.serializer()), payload)
            )
            "message.created" -> RealtimeEvent.MessageCreated(
                json.decodeFromJsonElement(MessageDto.serializer(), payload)
            )
            "message.updated" -> RealtimeEvent.MessageUpdated(
                json.decodeFromJsonElement(MessageDto.serializer(), payload)
            )
            "presence.updated" -> {
                // Throws if the payload is not an object, which again surfaces through onError.
                val obj = payload.jsonObject
                // A missing userId becomes blank and the event is dropped. A missing status
                // becomes "offline". lastSeenAt is null when it is absent, JSON null or not
                // numeric, so "1700" gives 1700L and "soon" gives null.
                RealtimeEvent.PresenceUpdated(
                    userId = obj["userId"]?.jsonPrimitive?.content ?: "",
                    status = obj["status"]?.jsonPrimitive?.content ?: "offline",
                    lastSeenAt = obj["lastSeenAt"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                ).takeIf { it.userId.isNotBlank() }
            }
            "snapshot.refresh" -> RealtimeEvent.SnapshotRefresh
            else -> null
        }
    }
}
