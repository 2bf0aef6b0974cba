// Stand-in for the Obsatec server: in-memory REST API and /ws/chat, /ws/calls sockets on OkHttp's MockWebServer (tests, launcher).
package ru.obsatec.server

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ru.obsatec.app.AiBotChatEnvelope
import ru.obsatec.app.AppSnapshotDto
import ru.obsatec.app.AttachmentDto
import ru.obsatec.app.AuthActionResponse
import ru.obsatec.app.AuthEnvelope
import ru.obsatec.app.BootstrapEnvelope
import ru.obsatec.app.ChannelDto
import ru.obsatec.app.ConferenceListEnvelope
import ru.obsatec.app.ConferenceLiveKitTokenEnvelope
import ru.obsatec.app.ConferenceRecordingStatusDto
import ru.obsatec.app.ConferenceRoomDto
import ru.obsatec.app.ConferenceRoomEnvelope
import ru.obsatec.app.CurrentUserEnvelope
import ru.obsatec.app.CustomStickerDto
import ru.obsatec.app.LiveKitTokenEnvelope
import ru.obsatec.app.MailActionEnvelope
import ru.obsatec.app.MailMessageDto
import ru.obsatec.app.MailSendEnvelope
import ru.obsatec.app.MailSyncEnvelope
import ru.obsatec.app.MarketplaceAppDto
import ru.obsatec.app.MarketplaceCatalogEnvelope
import ru.obsatec.app.MarketplacePlatformsDto
import ru.obsatec.app.MessageDto
import ru.obsatec.app.MessageReminderDto
import ru.obsatec.app.PollDto
import ru.obsatec.app.PollOptionDto
import ru.obsatec.app.PushRegisterEnvelope
import ru.obsatec.app.PushTestEnvelope
import ru.obsatec.app.SessionEnvelope
import ru.obsatec.app.UserDto

/**
 * Start with [start], point the app at [url], seed accounts with [seedUser]; the read-only views
 * (users(), messages(), pushes(), mailOutbox() …) show what the app changed. Every request runs under one lock.
 */
class ObsatecServer {
    class Upload(val id: String, val name: String, val mimeType: String, val bytes: ByteArray)
    class Mailbox(val email: String, var password: String?) { val letters = mutableListOf<MailMessageDto>() }
    /** A push the server handed to FCM: [data] is the RemoteMessage data the device receives. */
    class Push(val userId: String, val fcmToken: String, val data: Map<String, String>)
    private class HttpError(val status: Int, message: String, val code: String? = null) : RuntimeException(message)

    private val lock = Any()
    private val web = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "obsatec-server-timer").apply { isDaemon = true } }
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val random = SecureRandom()
    private val counter = AtomicLong()
    private val signingKey = ByteArray(32).also(random::nextBytes)

    private val users = LinkedHashMap<String, UserDto>()
    private val passwords = HashMap<String, String>()
    private val sessions = HashMap<String, String>()
    private val tickets = HashMap<String, Pair<String, String>>()
    private val channels = LinkedHashMap<String, ChannelDto>()
    private val messages = LinkedHashMap<String, MessageDto>()
    private val uploads = LinkedHashMap<String, Upload>()
    private val notes = mutableListOf<JsonObject>()
    private val events = mutableListOf<JsonObject>()
    private val calls = LinkedHashMap<String, JsonObject>()
    private val stickers = HashMap<String, List<CustomStickerDto>>()
    private val rooms = LinkedHashMap<String, ConferenceRoomDto>()
    private val roomJoins = HashMap<String, MutableList<Pair<String, Long>>>()
    private val recordings = HashMap<String, ConferenceRecordingStatusDto>()
    private val pushTokens = HashMap<String, MutableList<JsonObject>>()
    private val pushes = mutableListOf<Push>()
    private val mailboxes = HashMap<String, Mailbox>()
    private val outbox = mutableListOf<MailMessageDto>()
    private val chatSockets = HashMap<String, MutableList<WebSocket>>()
    private val callSockets = HashMap<String, MutableList<WebSocket>>()

    /** Organisation settings sent in every snapshot (oneCApps, entitlements for the marketplace licence, …). */
    @Volatile
    var organization: JsonObject = buildJsonObject {
        put("id", "org-1")
        put("name", "Obsatec")
        putJsonArray("oneCApps") {}
        putJsonArray("entitlements") {}
    }

    /** The marketplace catalogue; licensed/status are computed per request from organization.entitlements. */
    val marketplaceApps: MutableList<MarketplaceAppDto> = java.util.Collections.synchronizedList(
        mutableListOf(
            MarketplaceAppDto("onec", "1С:Предприятие", "Доступ к базам 1С", category = "integrations", entitlementKey = "integrations1c",
                launchType = "web", platforms = MarketplacePlatformsDto(desktop = true, web = true, mobile = true)),
            MarketplaceAppDto("crm", "CRM", "Сделки и клиенты", category = "sales", entitlementKey = "crm",
                launchType = "web", platforms = MarketplacePlatformsDto(desktop = true, web = true, mobile = false)),
        )
    )

    // ---- API for tests and the launcher ----

    fun start(port: Int = 0): ObsatecServer = apply {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** Base address without trailing slash, e.g. http://127.0.0.1:40123 */
    val url: String get() = "http://127.0.0.1:${web.port}"

    fun stop() {
        synchronized(lock) { (chatSockets.values + callSockets.values).flatten().forEach { it.close(1001, "server stopped") } }
        timer.shutdownNow()
        web.shutdown()
    }

    fun seedUser(name: String, email: String, password: String, role: String = "MEMBER", mailPassword: String? = null): UserDto =
        synchronized(lock) {
            if (findByEmail(email) != null) throw IllegalArgumentException("email $email is taken")
            val connector = mailPassword?.let {
                mailbox(email).password = it
                buildJsonObject { put("scope", "personal"); put("email", email); put("host", "imap." + email.substringAfter('@')); put("title", "Почта $email") }
            }
            addUser(UserDto(id = newId("user"), name = name, email = email, role = role, mailConnector = connector), password)
        }

    fun seedChannel(name: String, memberIds: List<String>, type: String = "PUBLIC"): ChannelDto = synchronized(lock) {
        ChannelDto(id = newId("ch"), name = name, type = type, members = memberIds, admins = memberIds.take(1), ownerId = memberIds.firstOrNull()).also {
            channels[it.id] = it
            pushChannel(it, "channel.created")
        }
    }

    fun users(): Map<String, UserDto> = synchronized(lock) { users.toMap() }
    fun passwordOf(userId: String): String? = synchronized(lock) { passwords[userId] }
    fun channels(): List<ChannelDto> = synchronized(lock) { channels.values.toList() }
    fun messages(): List<MessageDto> = synchronized(lock) { messages.values.toList() }
    fun uploads(): List<Upload> = synchronized(lock) { uploads.values.toList() }
    fun notes(): List<JsonObject> = synchronized(lock) { notes.toList() }
    fun events(): List<JsonObject> = synchronized(lock) { events.toList() }
    fun calls(): List<JsonObject> = synchronized(lock) { calls.values.toList() }
    fun stickers(userId: String): List<CustomStickerDto> = synchronized(lock) { stickers[userId].orEmpty() }
    fun conferences(): List<ConferenceRoomDto> = synchronized(lock) { rooms.values.toList() }
    fun recording(roomId: String): ConferenceRecordingStatusDto? = synchronized(lock) { recordings[roomId] }
    fun pushTokens(userId: String): List<String> = synchronized(lock) { pushTokens[userId].orEmpty().map { it.str("fcmToken").orEmpty() } }
    fun pushes(): List<Push> = synchronized(lock) { pushes.toList() }
    fun mailbox(email: String): Mailbox = synchronized(lock) { mailboxes.getOrPut(email.trim().lowercase()) { Mailbox(email.trim(), null) } }
    fun mailOutbox(): List<MailMessageDto> = synchronized(lock) { outbox.toList() }
    fun chatConnected(userId: String): Boolean = synchronized(lock) { chatSockets[userId].orEmpty().isNotEmpty() }
    fun callsConnected(userId: String): Boolean = synchronized(lock) { callSockets[userId].orEmpty().isNotEmpty() }

    // ---- plumbing ----

    private fun handle(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl!!
        val route = Route(request.method.orEmpty(), url.pathSegments.filter { it.isNotEmpty() })
        when {
            route.on("GET ws chat") -> socket(url.queryParameter("userId"), url.queryParameter("ticket"), "chat")
            route.on("GET ws calls") -> socket(url.queryParameter("userId"), url.queryParameter("ticket"), "calls")
            route.on("GET uploads * *") -> synchronized(lock) {
                val upload = uploads[route[0]] ?: throw HttpError(404, "Файл не найден")
                MockResponse().setHeader("Content-Type", upload.mimeType).setBody(Buffer().write(upload.bytes))
            }
            route.on("POST api v1 uploads") -> synchronized(lock) { me(request); upload(request) }
            else -> synchronized(lock) { api(route, request) }
        }
    } catch (e: HttpError) {
        fail(e.status, e.message.orEmpty(), e.code)
    } catch (e: IllegalArgumentException) {
        fail(400, "Некорректный запрос: ${e.message}", "bad_request")
    } catch (e: Exception) {
        fail(500, "Внутренняя ошибка сервера: $e", "internal")
    }

    private class Route(private val method: String, private val segments: List<String>) {
        private var args = emptyList<String>()
        operator fun get(index: Int) = args[index]
        /** Pattern "METHOD seg seg …", where * matches one segment and is captured. */
        fun on(pattern: String): Boolean {
            val parts = pattern.split(" ")
            if (parts[0] != method || parts.size - 1 != segments.size) return false
            val captured = mutableListOf<String>()
            parts.drop(1).zip(segments).forEach { (p, s) -> if (p == "*") captured += s else if (p != s) return false }
            args = captured
            return true
        }
    }

    private fun fail(status: Int, message: String, code: String? = null) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("error", message); put("code", code) }.toString())

    private fun <T> ok(serializer: KSerializer<T>, value: T) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.encodeToString(serializer, value))

    private fun ok(value: JsonObject = buildJsonObject { put("ok", true) }) = ok(JsonObject.serializer(), value)

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    private fun me(request: RecordedRequest): UserDto =
        sessions[bearer(request)]?.let(users::get) ?: throw HttpError(401, "Сессия истекла. Войдите снова.", "unauthorized")

    private fun now() = System.currentTimeMillis()
    private fun newId(prefix: String) = "$prefix-${counter.incrementAndGet()}-${UUID.randomUUID().toString().take(8)}"
    private fun secret(bytes: Int = 24) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.need(key: String): String = str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Не указано поле $key")
    private fun JsonObject.with(vararg fields: Pair<String, JsonElement>) = JsonObject(this + fields)
    private fun isAdmin(user: UserDto) = user.role == "OWNER" || user.role == "ADMIN"
    private fun findByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    private fun publicUser(user: UserDto) = user.copy(password = null)

    private fun addUser(user: UserDto, password: String): UserDto {
        users[user.id] = user.copy(password = null)
        passwords[user.id] = password
        mailbox(user.email.orEmpty())
        pushUsers()
        return users.getValue(user.id)
    }

    private fun issueSession(userId: String): AuthEnvelope {
        val token = secret()
        sessions[token] = userId
        return AuthEnvelope(userId, token, snapshotFor(userId))
    }

    // ---- what a user sees ----

    private fun audience(channel: ChannelDto): Set<String> = channel.members.toSet() + users.values.filter(::isAdmin).map { it.id }
    private fun canSee(userId: String, channel: ChannelDto) = userId in audience(channel)

    private fun visibleTo(userId: String, message: MessageDto) =
        message.scheduledStatus != "pending" || message.userId == userId

    private fun channelFor(userId: String, channel: ChannelDto) = channel.copy(unreadCount = messages.values.count {
        it.channelId == channel.id && it.userId != userId && it.deletedAt == null && userId !in it.readBy && visibleTo(userId, it)
    })

    private fun roomsFor(userId: String) = rooms.values.filter { room -> room.channelId?.let(channels::get)?.let { canSee(userId, it) } ?: true }

    private fun snapshotFor(userId: String): AppSnapshotDto {
        val visible = channels.values.filter { canSee(userId, it) }
        val ids = visible.map { it.id }.toSet()
        return AppSnapshotDto(
            users = users.mapValues { publicUser(it.value) },
            channels = visible.map { channelFor(userId, it) },
            messages = messages.values.filter { it.channelId in ids && visibleTo(userId, it) },
            events = events.filter { eventVisible(it, userId) },
            notes = notes.filter { noteVisible(it, userId) },
            calls = calls.values.filter { it.str("fromUserId") == userId || it.str("toUserId") == userId },
            conferenceRooms = roomsFor(userId),
            customStickers = stickers[userId].orEmpty(),
            organization = organization,
        )
    }

    private fun noteVisible(note: JsonObject, userId: String) = note.str("userId") == userId || note.str("assigneeId") == userId

    private fun eventVisible(event: JsonObject, userId: String) = event.str("organizerId") == userId || event.str("createdBy") == userId ||
        (event["participants"] as? JsonArray).orEmpty().any { (it as? JsonPrimitive)?.contentOrNull == userId }

    // ---- realtime ----

    private fun frame(type: String, payload: JsonElement) = buildJsonObject { put("type", type); put("payload", payload) }.toString()

    private fun sendTo(userId: String, text: String) = chatSockets[userId].orEmpty().forEach { it.send(text) }

    private fun pushMessage(message: MessageDto, type: String) {
        val channel = channels[message.channelId] ?: return
        val text = frame(type, json.encodeToJsonElement(MessageDto.serializer(), message))
        audience(channel).filter { visibleTo(it, message) }.forEach { sendTo(it, text) }
    }

    private fun pushChannel(channel: ChannelDto, type: String, alsoTo: Set<String> = emptySet()) =
        (audience(channel) + alsoTo).forEach { userId ->
            sendTo(userId, frame(type, json.encodeToJsonElement(ChannelDto.serializer(), channelFor(userId, channel))))
        }

    private fun pushUsers() {
        val payload = json.encodeToJsonElement(MapSerializer(String.serializer(), UserDto.serializer()), users.mapValues { publicUser(it.value) })
        chatSockets.keys.forEach { sendTo(it, frame("users.updated", payload)) }
    }

    private fun pushRooms() = chatSockets.keys.forEach { userId ->
        sendTo(userId, frame("conferenceRooms.updated", json.encodeToJsonElement(ListSerializer(ConferenceRoomDto.serializer()), roomsFor(userId))))
    }

    private fun setPresence(userId: String, status: String) {
        val user = users[userId] ?: return
        users[userId] = user.copy(status = status, lastSeenAt = now())
        val payload = buildJsonObject { put("userId", userId); put("status", status); put("lastSeenAt", now()) }
        chatSockets.keys.forEach { sendTo(it, frame("presence.updated", payload)) }
    }

    /** Hands a push to every FCM token of [userId] (the device's FirebaseMessagingService gets [data]). */
    private fun firePush(userId: String, data: Map<String, String>): Int {
        // No message reaches FCM or any device: each registered token only adds a Push record, so
        // the returned count equals the token count, whereas FCM can reject stale or unregistered
        // tokens.
        val tokens = pushTokens[userId].orEmpty().mapNotNull { it.str("fcmToken") }
        tokens.forEach { pushes += Push(userId, it, data) }
        return tokens.size
    }

    private fun socket(userId: String?, ticket: String?, scope: String): MockResponse = synchronized(lock) {
        val owner = tickets.remove(ticket.orEmpty())
        if (owner == null || owner.first != userId || owner.second != scope) throw HttpError(401, "Недействительный билет WebSocket")
        val user = owner.first
        val sockets = if (scope == "chat") chatSockets else callSockets
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                sockets.getOrPut(user) { mutableListOf() } += webSocket
                if (scope == "chat") setPresence(user, "online")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (scope == "calls") synchronized(lock) { relaySignal(user, text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) = synchronized(lock) {
                val left = sockets[user] ?: return@synchronized
                if (left.remove(webSocket) && left.isEmpty() && scope == "chat") setPresence(user, "offline")
            }
        })
    }

    /** Relays a call-signalling frame to the sockets of its toUserId and keeps the call history it tells of. */
    private fun relaySignal(fromUserId: String, text: String) {
        val signal = json.parseToJsonElement(text).jsonObject
        val toUserId = signal.str("toUserId") ?: return
        val callId = signal.str("callId") ?: return
        callSockets[toUserId].orEmpty().forEach { it.send(text) }
        val time = now()
        val call = calls[callId]
        when (signal.str("type")) {
            "call.invite" -> {
                val invite = signal["invite"]?.jsonObject
                calls[callId] = buildJsonObject {
                    put("id", callId); put("fromUserId", fromUserId); put("toUserId", toUserId)
                    put("type", invite?.str("type") ?: "video"); put("channelId", invite?.str("channelId"))
                    put("status", "ringing"); put("timestamp", time)
                }
                if (callSockets[toUserId].isNullOrEmpty()) firePush(toUserId, mapOf(
                    "kind" to "call", "tag" to "incoming-call-$callId", "callId" to callId, "fromUserId" to fromUserId,
                    "toUserId" to toUserId, "type" to (invite?.str("type") ?: "video"), "timestamp" to time.toString(),
                    "title" to (users[fromUserId]?.name ?: "Звонок"), "body" to "Входящий звонок",
                ) + listOfNotNull(invite?.str("channelId")?.let { "channelId" to it }))
            }
            "call.accepted" -> call?.let { calls[callId] = it.with("status" to JsonPrimitive("accepted"), "answeredAt" to JsonPrimitive(time)) }
            "call.declined" -> call?.let { calls[callId] = it.with("status" to JsonPrimitive("declined"), "endedAt" to JsonPrimitive(time)) }
            "call.busy" -> call?.let { calls[callId] = it.with("status" to JsonPrimitive("busy"), "endedAt" to JsonPrimitive(time)) }
            "call.hangup" -> call?.takeIf { it.str("endedAt") == null }?.let {
                val answered = it.long("answeredAt")
                calls[callId] = it.with(
                    "status" to JsonPrimitive(if (answered != null) "completed" else "missed"),
                    "endedAt" to JsonPrimitive(time),
                    "durationSeconds" to JsonPrimitive(answered?.let { a -> (time - a) / 1000 } ?: 0L),
                    "reason" to JsonPrimitive(signal.str("reason").orEmpty()),
                )
            }
        }
    }

    // ---- REST ----

    private fun api(route: Route, request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(it).jsonObject }
        return when {
            route.on("GET api v1 health") -> ok(buildJsonObject { put("ok", true); put("serverTime", now()) })
            route.on("POST api v1 auth login") -> {
                val user = findByEmail(body.need("email"))
                if (user == null || passwords[user.id] != body.str("password")) throw HttpError(400, "Неверный email или пароль.", "invalid_credentials")
                ok(AuthEnvelope.serializer(), issueSession(user.id))
            }
            route.on("POST api v1 auth register") -> {
                val name = body.need("name"); val email = body.need("email"); val password = body.need("password")
                if (findByEmail(email) != null) throw HttpError(409, "Пользователь с таким email уже зарегистрирован.", "email_taken")
                val user = addUser(UserDto(newId("user"), name, email, role = if (users.isEmpty()) "OWNER" else "MEMBER"), password)
                ok(AuthEnvelope.serializer(), issueSession(user.id))
            }
            route.on("POST api v1 auth password-reset") -> {
                val email = body.need("email")
                findByEmail(email)?.let { user ->
                    val code = (100000 + random.nextInt(900000)).toString()
                    deliver(MailMessageDto(id = newId("mail"), threadId = newId("thread"), subject = "Восстановление пароля Obsatec",
                        fromName = "Obsatec", fromEmail = "no-reply@obsatec.local", to = listOf(email), date = now(),
                        snippet = "Код восстановления: $code", text = "${user.name}, ваш код восстановления пароля: $code",
                        unread = true), email)
                }
                ok(AuthActionResponse.serializer(), AuthActionResponse(ok = true))
            }
            else -> authed(route, me(request), bearer(request), body)
        }
    }

    private fun authed(route: Route, me: UserDto, token: String, body: JsonObject): MockResponse = when {
        route.on("GET api v1 session") -> ok(SessionEnvelope.serializer(), SessionEnvelope(me.id, token, snapshotFor(me.id)))
        route.on("GET api v1 bootstrap") -> ok(BootstrapEnvelope.serializer(), BootstrapEnvelope(snapshotFor(me.id), now()))
        route.on("POST api v1 ws-ticket") -> secret().let { ticket ->
            tickets[ticket] = me.id to body.need("scope")
            ok(buildJsonObject { put("ticket", ticket) })
        }
        route.on("GET api v1 marketplace catalog") -> marketplace()
        route.on("POST api v1 mail test") -> mailTest(me, body)
        route.on("POST api v1 mail sync") -> mailSync(me, body)
        route.on("POST api v1 mail send") -> mailSend(me, body)
        route.on("POST api v1 channels * messages") -> ok(MessageDto.serializer(), createMessage(me, route[0], body))
        route.on("POST api v1 channels * polls") -> ok(MessageDto.serializer(), createPoll(me, route[0], body))
        route.on("POST api v1 messages * poll vote") -> ok(MessageDto.serializer(), vote(me, route[0], body.need("optionId")))
        route.on("POST api v1 messages * poll close") -> ok(MessageDto.serializer(), updateMessage(me, route[0]) { message ->
            val poll = message.poll ?: throw HttpError(400, "Это не опрос")
            if (poll.createdBy != me.id && !isAdmin(me)) throw HttpError(403, "Закрыть опрос может только его автор.")
            message.copy(poll = poll.copy(closedAt = poll.closedAt ?: now(), closedBy = poll.closedBy ?: me.id))
        })
        route.on("POST api v1 messages * reactions") -> ok(MessageDto.serializer(), updateMessage(me, route[0]) { message ->
            val emoji = body.need("emoji")
            val who = message.reactions[emoji].orEmpty()
            val next = if (me.id in who) who - me.id else who + me.id
            message.copy(reactions = if (next.isEmpty()) message.reactions - emoji else message.reactions + (emoji to next))
        })
        route.on("PATCH api v1 messages *") -> ok(MessageDto.serializer(), updateMessage(me, route[0]) { message ->
            if (message.userId != me.id) throw HttpError(403, "Редактировать можно только свои сообщения.")
            if (message.deletedAt != null) throw HttpError(409, "Сообщение удалено.")
            val tags = (body["tags"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: message.tags
            message.copy(content = body.str("content") ?: message.content, tags = tags,
                isConfidential = body.bool("isConfidential") ?: message.isConfidential, editedAt = now())
        })
        route.on("DELETE api v1 messages *") -> ok(MessageDto.serializer(), updateMessage(me, route[0]) { message ->
            val channel = channels.getValue(message.channelId)
            if (message.userId != me.id && !isAdmin(me) && me.id !in channel.admins) throw HttpError(403, "Нет прав на удаление сообщения.")
            message.copy(content = "", attachments = emptyList(), poll = null, deletedAt = now(), deletedBy = me.id)
        })
        route.on("POST api v1 messages * attachments * transcription") -> ok(MessageDto.serializer(), updateMessage(me, route[0]) { message ->
            val attachment = message.attachments.firstOrNull { it.id == route[1] } ?: throw HttpError(404, "Вложение не найдено")
            val upload = uploads[attachment.id] ?: uploads.values.firstOrNull { attachment.url.endsWith("/${it.id}/${it.name}") }
                ?: throw HttpError(404, "Файл вложения не найден на сервере")
            message.copy(attachments = message.attachments.map { if (it.id == attachment.id) it.copy(transcript = transcribe(upload)) else it })
        })
        route.on("PUT api v1 messages * saved") -> ok(MessageDto.serializer(), updateMessage(me, route[0]) { message ->
            message.copy(savedBy = if (body.bool("saved") == true) (message.savedBy + me.id).distinct() else message.savedBy - me.id)
        })
        route.on("PUT api v1 messages * reminder") -> ok(MessageDto.serializer(), updateMessage(me, route[0]) { message ->
            val others = message.reminders.filter { it.userId != me.id }
            val remindAt = body.long("remindAt")
            message.copy(reminders = others + listOfNotNull(remindAt?.let { MessageReminderDto(newId("reminder"), me.id, it, now()) }))
        })
        route.on("POST api v1 channels * pinned-messages") -> ok(ChannelDto.serializer(), updateChannel(me, route[0]) { channel ->
            val messageId = body.need("messageId")
            if (messages[messageId]?.channelId != channel.id) throw HttpError(404, "Сообщение не найдено в этом чате")
            channel.copy(pinnedMessages = if (messageId in channel.pinnedMessages) channel.pinnedMessages - messageId else channel.pinnedMessages + messageId)
        })
        route.on("PUT api v1 custom-stickers") -> {
            stickers[me.id] = json.decodeFromJsonElement(ListSerializer(CustomStickerDto.serializer()), body["customStickers"] ?: JsonArray(emptyList()))
            ok()
        }
        route.on("PATCH api v1 users me") -> {
            val name = body.str("name")?.trim().orEmpty().ifBlank { throw HttpError(400, "Имя не может быть пустым.") }
            users[me.id] = me.copy(name = name, jobTitle = body.str("jobTitle"), department = body.str("department"), phone = body.str("phone"),
                location = body.str("location"), statusText = body.str("statusText"),
                notificationsEnabled = body.bool("notificationsEnabled") ?: me.notificationsEnabled)
            pushUsers()
            ok(CurrentUserEnvelope.serializer(), CurrentUserEnvelope(users.getValue(me.id)))
        }
        route.on("PUT api v1 users") -> saveUsers(me, body)
        route.on("POST api v1 channels") -> {
            val name = body.need("name")
            val members = (listOf(me.id) + (body["memberIds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull })
                .filter(users::containsKey).distinct()
            val channel = ChannelDto(newId("ch"), name, if (body.bool("isPrivate") == true) "PRIVATE" else "PUBLIC",
                description = body.str("description")?.takeIf { it.isNotBlank() }, members = members, admins = listOf(me.id), ownerId = me.id)
            channels[channel.id] = channel
            pushChannel(channel, "channel.created")
            ok(ChannelDto.serializer(), channelFor(me.id, channel))
        }
        route.on("POST api v1 channels direct") -> {
            val peer = body.need("peerUserId").takeIf(users::containsKey) ?: throw HttpError(404, "Пользователь не найден")
            val existing = channels.values.firstOrNull { it.type == "DM" && it.members.toSet() == setOf(me.id, peer) }
            val channel = existing ?: ChannelDto(newId("dm"), "", "DM", members = listOf(me.id, peer).distinct()).also {
                channels[it.id] = it
                pushChannel(it, "channel.created")
            }
            ok(ChannelDto.serializer(), channelFor(me.id, channel))
        }
        route.on("PUT api v1 channels *") -> {
            val sent = json.decodeFromJsonElement(ChannelDto.serializer(), body)
            val old = channels[route[0]] ?: throw HttpError(404, "Чат не найден")
            if (!isAdmin(me) && me.id !in old.admins) throw HttpError(403, "Менять настройки чата могут только его администраторы.")
            val channel = sent.copy(id = old.id, pinnedBy = old.pinnedBy, unreadCount = 0, ownerId = old.ownerId)
            channels[channel.id] = channel
            pushChannel(channel, "channel.updated", alsoTo = old.members.toSet())
            ok(ChannelDto.serializer(), channelFor(me.id, channel))
        }
        route.on("POST api v1 channels * pin") -> ok(ChannelDto.serializer(), updateChannel(me, route[0]) { channel ->
            channel.copy(pinnedBy = if (me.id in channel.pinnedBy) channel.pinnedBy - me.id else channel.pinnedBy + me.id)
        })
        route.on("POST api v1 channels * read") -> {
            val channel = channels[route[0]]?.takeIf { canSee(me.id, it) } ?: throw HttpError(404, "Чат не найден")
            messages.replaceAll { _, m -> if (m.channelId == channel.id && me.id !in m.readBy && visibleTo(me.id, m)) m.copy(readBy = m.readBy + me.id) else m }
            sendTo(me.id, frame("channel.updated", json.encodeToJsonElement(ChannelDto.serializer(), channelFor(me.id, channel))))
            ok()
        }
        route.on("POST api v1 push tokens") -> {
            val fcmToken = body.need("fcmToken")
            pushTokens.values.forEach { list -> list.removeAll { it.str("fcmToken") == fcmToken } }
            pushTokens.getOrPut(me.id) { mutableListOf() } += body.with("registeredAt" to JsonPrimitive(now()))
            ok(PushRegisterEnvelope.serializer(), PushRegisterEnvelope(true, true, pushTokens.getValue(me.id).size))
        }
        route.on("DELETE api v1 push tokens") -> {
            val fcmToken = body.need("fcmToken")
            pushTokens[me.id]?.removeAll { it.str("fcmToken") == fcmToken }
            ok(buildJsonObject { put("ok", true); put("tokenCount", pushTokens[me.id].orEmpty().size) })
        }
        route.on("POST api v1 push test") -> {
            val delivered = firePush(me.id, mapOf("kind" to "test", "tag" to newId("push-test"), "title" to "Obsatec",
                "body" to "Тестовое уведомление для ${me.name}"))
            ok(PushTestEnvelope.serializer(), PushTestEnvelope(ok = true, fcmConfigured = true, nativeTokenCount = delivered, deliveredCount = delivered))
        }
        route.on("PUT api v1 notes") -> replaceVisible(notes, body["notes"], me.id, ::noteVisible)
        route.on("PUT api v1 events") -> replaceVisible(events, body["events"], me.id, ::eventVisible)
        route.on("POST api v1 ai chat") -> ok(AiBotChatEnvelope.serializer(),
            AiBotChatEnvelope(aiAnswer(me, body.need("prompt"), body.str("context").orEmpty()), "obsatec-local", "Obsatec AI", now()))
        route.on("GET api v1 conferences") -> ok(ConferenceListEnvelope.serializer(), ConferenceListEnvelope(roomsFor(me.id), true, now()))
        route.on("POST api v1 conferences") -> {
            val channelId = body.str("channelId")?.takeIf { it.isNotBlank() }
            if (channelId != null && channels[channelId]?.let { canSee(me.id, it) } != true) throw HttpError(404, "Чат не найден")
            val id = newId("conf")
            val room = ConferenceRoomDto(id, body.need("title"), channelId, me.id, now(), now(), roomName = "obsatec-$id")
            rooms[id] = room
            pushRooms()
            ok(ConferenceRoomEnvelope.serializer(), ConferenceRoomEnvelope(room))
        }
        route.on("POST api v1 conferences * livekit-token") -> {
            val room = room(me, route[0])
            roomJoins.getOrPut(room.id) { mutableListOf() } += me.id to now()
            rooms[room.id] = room.copy(lastStartedAt = now(), updatedAt = now())
            pushRooms()
            ok(ConferenceLiveKitTokenEnvelope.serializer(), ConferenceLiveKitTokenEnvelope(rooms.getValue(room.id), room.roomName,
                liveKitToken(me, room.roomName), "/livekit", 3600))
        }
        route.on("GET api v1 conferences * recording") -> ok(ConferenceRecordingStatusDto.serializer(), recordingOf(room(me, route[0])))
        route.on("POST api v1 conferences * recording start") -> recordingChange(me, route[0]) { room, rec ->
            if (rec.active) throw HttpError(409, "Запись уже идёт.")
            rec.copy(active = true, status = "recording", egressId = newId("EG"), startedAt = now(), stoppedAt = null, transcript = null,
                transcribedAt = null, summary = null, summarizedAt = null, message = "Запись конференции «${room.title}» началась.")
        }
        route.on("POST api v1 conferences * recording stop") -> recordingChange(me, route[0]) { _, rec ->
            if (!rec.active) throw HttpError(409, "Запись не идёт.")
            val stopped = now()
            rec.copy(active = false, status = "stopped", stoppedAt = stopped,
                message = "Запись остановлена, длительность ${clock(stopped - (rec.startedAt ?: stopped))}.")
        }
        route.on("POST api v1 conferences * recording transcribe") -> recordingChange(me, route[0], managersOnly = false) { room, rec ->
            val start = rec.startedAt; val stop = rec.stoppedAt
            if (rec.active || start == null || stop == null) throw HttpError(409, "Нет завершённой записи для расшифровки.")
            val (transcript, summary) = transcribeRecording(room, start, stop)
            rec.copy(status = "transcribed", transcript = transcript, transcribedAt = now(), summary = summary, summarizedAt = now(),
                message = "Расшифровка готова.")
        }
        route.on("POST api v1 calls livekit-token") -> {
            val callId = body.need("callId")
            val peer = body.need("toUserId").takeIf(users::containsKey) ?: throw HttpError(404, "Собеседник не найден")
            if (callId !in calls) calls[callId] = buildJsonObject {
                put("id", callId); put("fromUserId", me.id); put("toUserId", peer); put("type", body.str("mediaType") ?: "video")
                put("channelId", body.str("channelId")); put("status", "accepted"); put("timestamp", now()); put("answeredAt", now())
            }
            val roomName = "call-$callId"
            ok(LiveKitTokenEnvelope.serializer(), LiveKitTokenEnvelope(roomName, liveKitToken(me, roomName), "/livekit"))
        }
        else -> throw HttpError(404, "Нет такого метода API")
    }

    // ---- messages ----

    private fun postable(me: UserDto, channelId: String): ChannelDto =
        channels[channelId]?.takeIf { canSee(me.id, it) } ?: throw HttpError(404, "Чат не найден")

    private fun store(message: MessageDto): MessageDto {
        val channel = channels.getValue(message.channelId)
        val online = audience(channel).filter { chatSockets[it].orEmpty().isNotEmpty() }
        val pending = message.scheduledAt?.let { it > now() } == true
        val stored = message.copy(deliveredTo = if (pending) emptyList() else online, readBy = listOf(message.userId),
            scheduledStatus = if (pending) "pending" else message.scheduledAt?.let { "sent" })
        messages[stored.id] = stored
        pushMessage(stored, "message.created")
        if (pending) timer.schedule({ synchronized(lock) { releaseScheduled(stored.id) } }, stored.scheduledAt!! - now(), TimeUnit.MILLISECONDS)
        else notifyOffline(stored)
        return stored
    }

    /** A scheduled message reaches the others at its time. */
    private fun releaseScheduled(messageId: String) {
        val message = messages[messageId]?.takeIf { it.scheduledStatus == "pending" && it.deletedAt == null } ?: return
        val sent = message.copy(scheduledStatus = "sent", timestamp = now())
        messages[messageId] = sent
        pushMessage(sent, "message.created")
        notifyOffline(sent)
    }

    private fun notifyOffline(message: MessageDto) {
        val channel = channels.getValue(message.channelId)
        val author = users[message.userId]?.name ?: "Obsatec"
        val preview = if (message.isConfidential) "Конфиденциальное сообщение" else when {
            message.poll != null -> "Опрос: ${message.poll?.question}"
            message.type == "sticker" -> "Стикер"
            message.content.isNotBlank() -> message.content
            else -> message.attachments.firstOrNull()?.let { "Вложение: ${it.name}" } ?: "Сообщение"
        }
        channel.members.filter { it != message.userId && chatSockets[it].isNullOrEmpty() && users[it]?.notificationsEnabled != false }
            .forEach { userId ->
                firePush(userId, mapOf("kind" to "message", "tag" to "channel-${channel.id}", "channelId" to channel.id, "messageId" to message.id,
                    "title" to if (channel.type == "DM") author else "${channel.name.ifBlank { "Чат" }}: $author", "body" to preview,
                    "timestamp" to message.timestamp.toString()))
            }
    }

    private fun createMessage(me: UserDto, channelId: String, body: JsonObject): MessageDto {
        val channel = postable(me, channelId)
        val attachments = json.decodeFromJsonElement(ListSerializer(AttachmentDto.serializer()), body["attachments"] ?: JsonArray(emptyList()))
        val content = body.str("content").orEmpty().trim()
        if (content.isEmpty() && attachments.isEmpty()) throw HttpError(400, "Пустое сообщение.")
        val replyTo = body.str("replyToId")?.takeIf { it.isNotBlank() }
        if (replyTo != null && messages[replyTo]?.channelId != channel.id) throw HttpError(400, "Сообщение для ответа не найдено.")
        return store(MessageDto(newId("msg"), channelId = channel.id, userId = me.id, content = content, timestamp = now(),
            attachments = attachments, replyToId = replyTo, type = body.str("type") ?: "text",
            isConfidential = body.bool("isConfidential") == true, scheduledAt = body.long("scheduledAt")))
    }

    private fun createPoll(me: UserDto, channelId: String, body: JsonObject): MessageDto {
        val channel = postable(me, channelId)
        val sent = json.decodeFromJsonElement(PollDto.serializer(), body)
        if (sent.question.isBlank() || sent.options.size < 2) throw HttpError(400, "Для опроса нужен вопрос и минимум два варианта.")
        val options = sent.options.mapIndexed { index, option -> if (option.id.isBlank()) option.copy(id = "option-${index + 1}") else option }
        if (options.map { it.id }.toSet().size != options.size) throw HttpError(400, "Повторяющиеся варианты опроса.")
        val poll = sent.copy(options = options, votes = emptyMap(), createdBy = me.id, createdAt = now(), closedAt = null, closedBy = null)
        return store(MessageDto(newId("msg"), channelId = channel.id, userId = me.id, content = poll.question, timestamp = now(),
            type = "poll", poll = poll))
    }

    private fun vote(me: UserDto, messageId: String, optionId: String) = updateMessage(me, messageId) { message ->
        val poll = message.poll ?: throw HttpError(400, "Это не опрос")
        if (poll.closedAt != null || poll.closesAt?.let { it <= now() } == true) throw HttpError(409, "Опрос закрыт.")
        if (poll.options.none { it.id == optionId }) throw HttpError(404, "Вариант не найден")
        val mine = poll.votes[me.id].orEmpty()
        val next = when {
            optionId in mine -> mine - optionId
            poll.allowMultiple -> mine + optionId
            else -> listOf(optionId)
        }
        message.copy(poll = poll.copy(votes = if (next.isEmpty()) poll.votes - me.id else poll.votes + (me.id to next)))
    }

    private fun updateMessage(me: UserDto, messageId: String, change: (MessageDto) -> MessageDto): MessageDto {
        val message = messages[messageId]?.takeIf { m -> channels[m.channelId]?.let { canSee(me.id, it) } == true && visibleTo(me.id, m) }
            ?: throw HttpError(404, "Сообщение не найдено")
        val next = change(message)
        messages[messageId] = next
        pushMessage(next, "message.updated")
        return next
    }

    private fun updateChannel(me: UserDto, channelId: String, change: (ChannelDto) -> ChannelDto): ChannelDto {
        val channel = change(channels[channelId]?.takeIf { canSee(me.id, it) } ?: throw HttpError(404, "Чат не найден"))
        channels[channelId] = channel
        pushChannel(channel, "channel.updated")
        return channelFor(me.id, channel)
    }

    // ---- uploads and transcription ----

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: throw HttpError(400, "Ожидался multipart/form-data")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.ifBlank { null } ?: "file"
                val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                val bytes = part.body.readByteArray()
                val stored = Upload(newId("upload"), name, mime, bytes)
                uploads[stored.id] = stored
                val kind = listOf("image", "video", "audio").firstOrNull { mime.startsWith("$it/") } ?: "file"
                val path = "/uploads/${stored.id}/" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                val attachment = AttachmentDto(stored.id, kind, url + path, name, humanSize(bytes.size.toLong()), mime)
                return ok(buildJsonObject { put("attachment", json.encodeToJsonElement(AttachmentDto.serializer(), attachment)) })
            }
        }
        throw HttpError(400, "В запросе нет файла (поле file)")
    }

    private fun humanSize(bytes: Long) = when {
        bytes < 1024 -> "$bytes Б"
        bytes < 1024 * 1024 -> String.format(java.util.Locale.ROOT, "%.1f КБ", bytes / 1024.0)
        else -> String.format(java.util.Locale.ROOT, "%.1f МБ", bytes / 1024.0 / 1024.0)
    }

    /** Text files are read as they are; other media get a description computed from the bytes (length at 32 kbit/s, digest). */
    private fun transcribe(upload: Upload): String {
        val text = upload.bytes.toString(Charsets.UTF_8)
        if (upload.bytes.isNotEmpty() && text.none { it == '\uFFFD' || (it.isISOControl() && it !in "\n\r\t") }) return text.trim()
        val seconds = upload.bytes.size * 8 / 32_000
        val digest = MessageDigest.getInstance("SHA-256").digest(upload.bytes).take(4).joinToString("") { "%02x".format(it) }
        return if (upload.bytes.isEmpty()) "Запись «${upload.name}» пуста: речь не распознана."
        else "Запись «${upload.name}», ≈${clock(seconds * 1000L)}, ${humanSize(upload.bytes.size.toLong())}: речь не распознана (отпечаток $digest)."
    }

    private fun clock(millis: Long) = "%d:%02d".format(millis / 60_000, millis / 1000 % 60)

    // ---- users, notes, events ----

    private fun saveUsers(me: UserDto, body: JsonObject): MockResponse {
        if (!isAdmin(me)) throw HttpError(403, "Управление пользователями доступно только администратору.")
        val sent = json.decodeFromJsonElement(MapSerializer(String.serializer(), UserDto.serializer()), body["users"] ?: throw HttpError(400, "Нет списка users"))
        if (me.id !in sent) throw HttpError(400, "Нельзя удалить текущую учётную запись.")
        sent.values.forEach { user ->
            if (user.id !in users) {
                val password = user.password?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Для нового пользователя нужен временный пароль.")
                if (findByEmail(user.email.orEmpty()) != null) throw HttpError(409, "Пользователь с таким email уже есть.")
                addUser(user, password)
            } else {
                val old = users.getValue(user.id)
                users[user.id] = user.copy(password = null, status = old.status, lastSeenAt = old.lastSeenAt)
                user.password?.takeIf { it.isNotBlank() }?.let { passwords[user.id] = it }
            }
        }
        (users.keys - sent.keys).forEach { gone ->
            users.remove(gone); passwords.remove(gone); pushTokens.remove(gone)
            sessions.values.removeAll { it == gone }
        }
        pushUsers()
        return ok()
    }

    private fun replaceVisible(list: MutableList<JsonObject>, sent: JsonElement?, userId: String, visible: (JsonObject, String) -> Boolean): MockResponse {
        val items = (sent as? JsonArray ?: throw HttpError(400, "Ожидался список")).map { it.jsonObject }
        list.removeAll { visible(it, userId) }
        list += items
        return ok(buildJsonObject { put("ok", true); put("count", items.count { visible(it, userId) }) })
    }

    // ---- AI ----

    /** Answers from the prompt's words and the chat context lines that mention them (matched on a 5-letter stem). */
    private fun aiAnswer(me: UserDto, prompt: String, context: String): String {
        val words = prompt.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }.distinct()
        val lines = context.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val hits = lines.filter { line -> words.any { line.lowercase().contains(it.take(5)) } }
        val authors = lines.drop(if (lines.firstOrNull()?.startsWith("Текущий чат:") == true) 1 else 0)
            .mapNotNull { it.substringBefore(":", "").takeIf(String::isNotBlank) }.groupingBy { it }.eachCount()
        return buildString {
            append("${me.name}, вопрос «${prompt.trim()}»")
            if (words.isNotEmpty()) append(" — ключевые слова: ${words.joinToString(", ")}")
            append(".\n")
            when {
                lines.isEmpty() -> append("Контекста чата нет, ответ дан только по тексту вопроса.")
                hits.isEmpty() -> append("В контексте (${lines.size} строк) упоминаний нет. Последнее: ${lines.last()}")
                else -> append("Найдено в контексте (${hits.size} из ${lines.size}):\n").append(hits.takeLast(5).joinToString("\n") { "• $it" })
            }
            if (authors.isNotEmpty()) append("\nАктивнее всех: ${authors.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.key} (${it.value})" }}.")
        }
    }

    // ---- conferences and LiveKit ----

    private fun room(me: UserDto, roomId: String): ConferenceRoomDto =
        rooms[roomId]?.takeIf { room -> roomsFor(me.id).any { it.id == room.id } } ?: throw HttpError(404, "Конференция не найдена")

    private fun recordingOf(room: ConferenceRoomDto) = (recordings[room.id] ?: ConferenceRecordingStatusDto(room.id, room.roomName, true, true, true,
        recordingAccess = room.recordingAccess)).copy(serverTime = now())

    private fun recordingChange(
        me: UserDto, roomId: String, managersOnly: Boolean = true,
        change: (ConferenceRoomDto, ConferenceRecordingStatusDto) -> ConferenceRecordingStatusDto,
    ): MockResponse {
        val room = room(me, roomId)
        if (managersOnly && room.recordingAccess == "managers" && room.createdBy != me.id && !isAdmin(me))
            throw HttpError(403, "Запись доступна организатору и администраторам.")
        val next = change(room, recordingOf(room))
        recordings[room.id] = next
        rooms[room.id] = room.copy(updatedAt = now(), recording = buildJsonObject {
            put("active", next.active); put("status", next.status); put("startedAt", next.startedAt); put("stoppedAt", next.stoppedAt)
        })
        pushRooms()
        return ok(ConferenceRecordingStatusDto.serializer(), next)
    }

    /** Transcript = who joined and what was written in the room's chat during the recording; summary computed from it. */
    private fun transcribeRecording(room: ConferenceRoomDto, start: Long, stop: Long): Pair<String, String> {
        val name = { id: String -> users[id]?.name ?: id }
        val joined = roomJoins[room.id].orEmpty().filter { it.second <= stop }.map { it.first }.distinct()
        val said = messages.values.filter { it.channelId == room.channelId && it.timestamp in start..stop && it.deletedAt == null && it.content.isNotBlank() }
        val transcript = buildList {
            add("Конференция «${room.title}», запись ${clock(stop - start)}.")
            add("Участники: ${joined.joinToString(", ") { name(it) }.ifEmpty { "нет" }}.")
            said.forEach { add("[${clock(it.timestamp - start)}] ${name(it.userId)}: ${it.content}") }
            if (said.isEmpty()) add("Реплик в записи не распознано.")
        }.joinToString("\n")
        val topWords = said.flatMap { it.content.lowercase().split(Regex("[^\\p{L}\\p{N}]+")) }.filter { it.length >= 4 }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(5).map { it.key }
        val summary = "Встреча «${room.title}» длилась ${clock(stop - start)}; участников: ${joined.size}; реплик: ${said.size}" +
            (if (topWords.isNotEmpty()) "; темы: ${topWords.joinToString(", ")}." else ".")
        return transcript to summary
    }

    /** A LiveKit access token (JWT, HS256) for [roomName]. */
    private fun liveKitToken(me: UserDto, roomName: String): String {
        val enc = { bytes: ByteArray -> Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) }
        val header = enc("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = enc(buildJsonObject {
            put("iss", "obsatec"); put("sub", me.id); put("name", me.name); put("exp", now() / 1000 + 3600)
            put("video", buildJsonObject { put("room", roomName); put("roomJoin", true) })
        }.toString().toByteArray())
        // A LiveKit server checks the HS256 signature with its own API secret, but this key is
        // random for each server instance and used nowhere else, so such a server would not accept
        // these tokens.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return "$header.$claims.${enc(mac.doFinal("$header.$claims".toByteArray()))}"
    }

    // ---- marketplace ----

    private fun marketplace(): MockResponse {
        val entitlements = (organization["entitlements"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
        val apps = synchronized(marketplaceApps) { marketplaceApps.toList() }.map { app ->
            val licensed = app.entitlementKey.isBlank() || app.entitlementKey in entitlements
            app.copy(licensed = licensed, status = if (licensed) "available" else "locked", supportedOnCurrentPlatform = app.platforms.mobile)
        }
        return ok(MarketplaceCatalogEnvelope.serializer(), MarketplaceCatalogEnvelope(apps, buildJsonObject {
            put("plan", organization.str("plan") ?: "standard"); put("checkedAt", now())
            putJsonArray("entitlements") { entitlements.forEach { add(JsonPrimitive(it)) } }
        }, now()))
    }

    // ---- mail ----

    private fun mailboxOf(me: UserDto, body: JsonObject): Mailbox {
        val box = mailbox(me.email.orEmpty())
        when (box.password) {
            null -> throw HttpError(400, "Почтовый ящик ${box.email} не подключён на сервере.", "mail_not_configured")
            body.str("password") -> return box
            else -> throw HttpError(400, "Почтовый сервер отклонил пароль для ${box.email}.", "mail_auth_failed")
        }
    }

    private fun deliver(letter: MailMessageDto, email: String) {
        mailbox(email).letters += letter
    }

    private fun mailTest(me: UserDto, body: JsonObject): MockResponse {
        val box = mailboxOf(me, body)
        val inbox = box.letters.filter { it.folder == "inbox" }
        return ok(MailActionEnvelope.serializer(), MailActionEnvelope(true, body.str("connectorScope").orEmpty(), now(), "imap",
            "Вход в ${box.email} выполнен: во входящих ${inbox.size}, непрочитанных ${inbox.count { it.unread }}."))
    }

    private fun mailSync(me: UserDto, body: JsonObject): MockResponse {
        val box = mailboxOf(me, body)
        val limit = (body.long("limit") ?: 30).toInt().coerceAtLeast(1)
        return ok(MailSyncEnvelope.serializer(), MailSyncEnvelope(true, body.str("connectorScope").orEmpty(), now(), "INBOX", "Sent",
            box.letters.sortedByDescending { it.date }.take(limit)))
    }

    private fun mailSend(me: UserDto, body: JsonObject): MockResponse {
        val box = mailboxOf(me, body)
        val to = body.need("to").split(Regex("[,;\\s]+")).filter { it.isNotBlank() }
        if (to.any { !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }) throw HttpError(400, "Неверный адрес получателя.")
        val text = body.need("text")
        val sent = MailMessageDto(newId("mail"), newId("thread"), body.str("subject").orEmpty(), me.name, box.email, to, date = now(),
            snippet = text.take(140), text = text, folder = "sent", direction = "outbound")
        box.letters += sent
        outbox += sent
        to.forEach { address -> if (mailboxes.containsKey(address.lowercase())) deliver(sent.copy(id = newId("mail"), folder = "inbox", direction = "inbound", unread = true), address) }
        return ok(MailSendEnvelope.serializer(), MailSendEnvelope(true, body.str("connectorScope").orEmpty(), sent))
    }
}
