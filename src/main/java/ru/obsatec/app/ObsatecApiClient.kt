/*
 * Wraps the Obsatec HTTP API in suspend methods, one per endpoint, each building a JSON body with
 * buildJsonObject or a DTO serializer and passing it to getJson, postJson, putJson or patchJson.
 * Those helpers all go through baseRequest, which joins the server address and path and adds the
 * bearer header, and then through send, which runs the blocking OkHttp call on the IO dispatcher
 * and decodes the answer with the shared json instance. A failed response is turned into
 * ObsatecApiException by toApiException before any decoding is tried. The server address and token
 * are passed on every call, so the client keeps no session state beyond its OkHttpClient and Json
 * configuration.
 */
package ru.obsatec.app

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * REST client of the Obsatec server (paths under /api/v1/, bearer session token). Every call runs
 * on Dispatchers.IO; a non-2xx answer throws ObsatecApiException with the HTTP code and the
 * server's error text.
 */
class ObsatecApiClient(
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs do not declare without failing
     * decoding; encodeDefaults makes DTO properties left at their default values still appear in
     * request bodies, such as the encoded PollCreateDto, AttachmentDto lists and ChannelDto.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun baseRequest(serverUrl: String, token: String, path: String): Request.Builder =
        Request.Builder()
            .url(serverUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }

    /** ws:// for http, wss:// for https; userId, ticket and token travel as query parameters. */
    fun webSocketUrl(serverUrl: String, path: String, userId: String, ticket: String, token: String): String {
        val base = serverUrl.trimEnd('/')
        val wsBase = when {
            base.startsWith("https://", ignoreCase = true) -> "wss://" + base.substring("https://".length)
            base.startsWith("http://", ignoreCase = true) -> "ws://" + base.substring("http://".length)
            else -> base
        }
        // Each query value goes through urlPart, so an "&" or "=" inside the ticket or token is
        // percent-encoded and cannot split the query string.
        return "$wsBase$path?userId=${userId.urlPart()}&ticket=${ticket.urlPart()}&token=${token.urlPart()}"
    }

    /**
     * The ticket string is unwrapped from the private TicketEnvelope, which is decoded nowhere
     * else.
     */
    suspend fun createWebSocketTicket(serverUrl: String, token: String, scope: String): String =
        postJson(serverUrl, token, "/api/v1/ws-ticket", buildJsonObject { put("scope", scope) }, TicketEnvelope.serializer()).ticket

    /**
     * Sent with an empty token, so no Authorization header is attached.
     */
    internal suspend fun health(serverUrl: String): HealthResponse =
        getJson(serverUrl, "", "/api/v1/health", HealthResponse.serializer())

    /**
     * Like register and requestPasswordReset, this sends an empty token because it runs before any
     * session exists; the credentials travel only in the JSON body.
     */
    suspend fun login(serverUrl: String, email: String, password: String): AuthEnvelope =
        postJson(serverUrl, "", "/api/v1/auth/login", buildJsonObject {
            put("email", email)
            put("password", password)
        }, AuthEnvelope.serializer())

    suspend fun register(serverUrl: String, name: String, email: String, password: String): AuthEnvelope =
        postJson(serverUrl, "", "/api/v1/auth/register", buildJsonObject {
            put("name", name)
            put("email", email)
            put("password", password)
        }, AuthEnvelope.serializer())

    suspend fun requestPasswordReset(serverUrl: String, email: String): AuthActionResponse =
        postJson(serverUrl, "", "/api/v1/auth/password-reset", buildJsonObject { put("email", email) }, AuthActionResponse.serializer())

    suspend fun session(serverUrl: String, token: String): SessionEnvelope =
        getJson(serverUrl, token, "/api/v1/session", SessionEnvelope.serializer())

    suspend fun bootstrap(serverUrl: String, token: String): BootstrapEnvelope =
        getJson(serverUrl, token, "/api/v1/bootstrap", BootstrapEnvelope.serializer())

    suspend fun getMarketplaceCatalog(serverUrl: String, token: String): MarketplaceCatalogEnvelope =
        getJson(serverUrl, token, "/api/v1/marketplace/catalog", MarketplaceCatalogEnvelope.serializer())

    suspend fun testMail(serverUrl: String, token: String, password: String, connectorScope: String): MailActionEnvelope =
        postJson(serverUrl, token, "/api/v1/mail/test", buildJsonObject {
            put("password", password)
            put("connectorScope", connectorScope)
        }, MailActionEnvelope.serializer())

    /**
     * The mail password and connector scope are sent again on every mail call; limit defaults to
     * 30 and goes out as a JSON number.
     */
    suspend fun syncMail(serverUrl: String, token: String, password: String, connectorScope: String, limit: Int = 30): MailSyncEnvelope =
        postJson(serverUrl, token, "/api/v1/mail/sync", buildJsonObject {
            put("password", password)
            put("connectorScope", connectorScope)
            put("limit", limit)
        }, MailSyncEnvelope.serializer())

    suspend fun sendMail(
        serverUrl: String,
        token: String,
        password: String,
        connectorScope: String,
        to: String,
        subject: String,
        text: String,
    ): MailSendEnvelope =
        postJson(serverUrl, token, "/api/v1/mail/send", buildJsonObject {
            put("password", password)
            put("connectorScope", connectorScope)
            put("to", to)
            put("subject", subject)
            put("text", text)
        }, MailSendEnvelope.serializer())

    suspend fun createMessage(
        serverUrl: String,
        token: String,
        channelId: String,
        text: String = "",
        attachments: List<AttachmentDto> = emptyList(),
        replyTo: String? = null,
        isConfidential: Boolean = false,
        scheduledAt: Long? = null,
        type: String? = null,
    ): MessageDto =
        postJson(serverUrl, token, "/api/v1/channels/${channelId.urlPart()}/messages", buildJsonObject {
            // The text goes under the "content" key; with the default arguments the body holds an
            // empty string and an empty attachments array.
            put("content", text)
            put("attachments", json.encodeToJsonElement(ListSerializer(AttachmentDto.serializer()), attachments))
            // buildJsonObject's put turns a null into JsonNull, so replyToId, scheduledAt and type
            // are always present in the body, as explicit nulls when not given.
            put("replyToId", replyTo)
            put("isConfidential", isConfidential)
            put("scheduledAt", scheduledAt)
            put("type", type)
        }, MessageDto.serializer())

    suspend fun saveCustomStickers(serverUrl: String, token: String, stickers: List<CustomStickerDto>) {
        putJson(serverUrl, token, "/api/v1/custom-stickers", buildJsonObject {
            put("customStickers", json.encodeToJsonElement(ListSerializer(CustomStickerDto.serializer()), stickers))
        }, JsonElement.serializer())
    }

    suspend fun createPoll(
        serverUrl: String,
        token: String,
        channelId: String,
        question: String,
        options: List<PollOptionDto>,
        anonymous: Boolean,
        allowMultiple: Boolean,
        closesAt: Long?,
    ): MessageDto {
        // The poll is built locally with no votes and a createdAt taken from the device clock in
        // epoch milliseconds, then encoded whole through PollCreateDto's serializer instead of a
        // hand-built object.
        val poll = PollCreateDto(
            question = question,
            options = options,
            votes = emptyMap(),
            allowMultiple = allowMultiple,
            anonymous = anonymous,
            closesAt = closesAt,
            createdAt = System.currentTimeMillis(),
        )
        return postJson(serverUrl, token, "/api/v1/channels/${channelId.urlPart()}/polls",
            json.encodeToJsonElement(PollCreateDto.serializer(), poll), MessageDto.serializer())
    }

    suspend fun votePoll(serverUrl: String, token: String, messageId: String, optionId: String): MessageDto =
        postJson(serverUrl, token, "/api/v1/messages/${messageId.urlPart()}/poll/vote", buildJsonObject { put("optionId", optionId) }, MessageDto.serializer())

    /**
     * Endpoints that take no arguments still get an empty JSON object as the POST body.
     */
    suspend fun closePoll(serverUrl: String, token: String, messageId: String): MessageDto =
        postJson(serverUrl, token, "/api/v1/messages/${messageId.urlPart()}/poll/close", JsonObject(emptyMap()), MessageDto.serializer())

    suspend fun toggleReaction(serverUrl: String, token: String, messageId: String, emoji: String): MessageDto =
        postJson(serverUrl, token, "/api/v1/messages/${messageId.urlPart()}/reactions", buildJsonObject { put("emoji", emoji) }, MessageDto.serializer())

    suspend fun updateCurrentUser(
        serverUrl: String,
        token: String,
        name: String,
        jobTitle: String?,
        department: String?,
        phone: String?,
        location: String?,
        statusText: String?,
        notificationsEnabled: Boolean?,
    ): UserDto =
        patchJson(serverUrl, token, "/api/v1/users/me", buildJsonObject {
            put("name", name)
            // Every nullable profile field is written even when null, so the PATCH body always
            // lists all seven keys; the reply is unwrapped from CurrentUserEnvelope to its user.
            put("jobTitle", jobTitle)
            put("department", department)
            put("phone", phone)
            put("location", location)
            put("statusText", statusText)
            put("notificationsEnabled", notificationsEnabled)
        }, CurrentUserEnvelope.serializer()).user

    suspend fun updateMessage(
        serverUrl: String,
        token: String,
        messageId: String,
        content: String,
        tags: List<String>,
        isConfidential: Boolean?,
    ): MessageDto =
        patchJson(serverUrl, token, "/api/v1/messages/${messageId.urlPart()}", buildJsonObject {
            put("content", content)
            put("tags", json.encodeToJsonElement(ListSerializer(String.serializer()), tags))
            put("isConfidential", isConfidential)
        }, MessageDto.serializer())

    /**
     * A plain DELETE with no body; the server's reply is decoded as the changed MessageDto.
     */
    suspend fun deleteMessage(serverUrl: String, token: String, messageId: String): MessageDto =
        send(baseRequest(serverUrl, token, "/api/v1/messages/${messageId.urlPart()}").delete(), MessageDto.serializer())

    suspend fun transcribeAttachment(serverUrl: String, token: String, messageId: String, attachmentId: String): MessageDto =
        postJson(serverUrl, token, "/api/v1/messages/${messageId.urlPart()}/attachments/${attachmentId.urlPart()}/transcription",
            JsonObject(emptyMap()), MessageDto.serializer())

    /**
     * Here and in the next two calls the address parameter is named baseUrl, but it is used
     * exactly like serverUrl elsewhere.
     */
    suspend fun toggleSavedMessage(baseUrl: String, token: String, messageId: String, saved: Boolean): MessageDto =
        putJson(baseUrl, token, "/api/v1/messages/${messageId.urlPart()}/saved", buildJsonObject { put("saved", saved) }, MessageDto.serializer())

    suspend fun setMessageReminder(baseUrl: String, token: String, messageId: String, remindAt: Long?): MessageDto =
        putJson(baseUrl, token, "/api/v1/messages/${messageId.urlPart()}/reminder", buildJsonObject { put("remindAt", remindAt) }, MessageDto.serializer())

    suspend fun togglePinnedMessage(baseUrl: String, token: String, channelId: String, messageId: String): ChannelDto =
        postJson(baseUrl, token, "/api/v1/channels/${channelId.urlPart()}/pinned-messages", buildJsonObject { put("messageId", messageId) }, ChannelDto.serializer())

    /**
     * The whole map is sent under "users"; the reply is decoded as a generic JsonElement and
     * discarded, so the caller learns only of failure, through ObsatecApiException.
     */
    suspend fun saveUsers(serverUrl: String, token: String, users: Map<String, UserDto>) {
        putJson(serverUrl, token, "/api/v1/users", buildJsonObject {
            put("users", json.encodeToJsonElement(MapSerializer(String.serializer(), UserDto.serializer()), users))
        }, JsonElement.serializer())
    }

    /**
     * The path id comes from the DTO itself, and the body is the full encoded channel, not just
     * the changed fields.
     */
    suspend fun updateChannel(serverUrl: String, token: String, channel: ChannelDto): ChannelDto =
        putJson(serverUrl, token, "/api/v1/channels/${channel.id.urlPart()}", json.encodeToJsonElement(ChannelDto.serializer(), channel), ChannelDto.serializer())

    suspend fun createChannel(
        serverUrl: String,
        token: String,
        name: String,
        description: String?,
        isPrivate: Boolean,
        memberIds: List<String>,
    ): ChannelDto =
        postJson(serverUrl, token, "/api/v1/channels", buildJsonObject {
            put("name", name)
            put("description", description)
            put("isPrivate", isPrivate)
            put("memberIds", json.encodeToJsonElement(ListSerializer(String.serializer()), memberIds))
        }, ChannelDto.serializer())

    suspend fun toggleChannelPin(serverUrl: String, token: String, channelId: String): ChannelDto =
        postJson(serverUrl, token, "/api/v1/channels/${channelId.urlPart()}/pin", JsonObject(emptyMap()), ChannelDto.serializer())

    suspend fun ensureDirectChannel(serverUrl: String, token: String, peerUserId: String): ChannelDto =
        postJson(serverUrl, token, "/api/v1/channels/direct", buildJsonObject { put("peerUserId", peerUserId) }, ChannelDto.serializer())

    /**
     * The reply is decoded and discarded; only a non-2xx status makes this call fail.
     */
    suspend fun markRead(serverUrl: String, token: String, channelId: String) {
        postJson(serverUrl, token, "/api/v1/channels/${channelId.urlPart()}/read", JsonObject(emptyMap()), JsonElement.serializer())
    }

    suspend fun sendPushTest(serverUrl: String, token: String): PushTestEnvelope =
        postJson(serverUrl, token, "/api/v1/push/test", JsonObject(emptyMap()), PushTestEnvelope.serializer())

    suspend fun registerPushToken(
        serverUrl: String,
        token: String,
        fcmToken: String,
        appVersion: String? = null,
        deviceId: String? = null,
    ): PushRegisterEnvelope =
        postJson(serverUrl, token, "/api/v1/push/tokens", buildJsonObject {
            put("fcmToken", fcmToken)
            // The platform value is fixed to "android" for every registration.
            put("platform", "android")
            put("appVersion", appVersion)
            put("deviceId", deviceId)
        }, PushRegisterEnvelope.serializer())

    suspend fun unregisterPushToken(serverUrl: String, token: String, fcmToken: String) {
        // send is called directly with OkHttp's delete(body) so this DELETE can carry the FCM
        // token in a JSON body, which the GET, POST, PUT and PATCH helpers do not cover.
        val body = buildJsonObject { put("fcmToken", fcmToken) }.toString().toRequestBody(JSON_MEDIA_TYPE)
        send(baseRequest(serverUrl, token, "/api/v1/push/tokens").delete(body), JsonElement.serializer())
    }

    /**
     * Notes and events are kept as raw JsonObject lists and encoded without a DTO, so their fields
     * are not checked here.
     */
    suspend fun saveNotes(serverUrl: String, token: String, notes: List<JsonObject>) {
        putJson(serverUrl, token, "/api/v1/notes", buildJsonObject {
            put("notes", json.encodeToJsonElement(ListSerializer(JsonObject.serializer()), notes))
        }, JsonElement.serializer())
    }

    suspend fun saveEvents(serverUrl: String, token: String, events: List<JsonObject>) {
        putJson(serverUrl, token, "/api/v1/events", buildJsonObject {
            put("events", json.encodeToJsonElement(ListSerializer(JsonObject.serializer()), events))
        }, JsonElement.serializer())
    }

    suspend fun askAiBot(serverUrl: String, token: String, prompt: String, context: String): AiBotChatEnvelope =
        postJson(serverUrl, token, "/api/v1/ai/chat", buildJsonObject {
            put("prompt", prompt)
            put("context", context)
        }, AiBotChatEnvelope.serializer())

    suspend fun listConferences(serverUrl: String, token: String): ConferenceListEnvelope =
        getJson(serverUrl, token, "/api/v1/conferences", ConferenceListEnvelope.serializer())

    /**
     * Only the room is returned from the ConferenceRoomEnvelope reply.
     */
    suspend fun createConference(serverUrl: String, token: String, title: String, channelId: String?): ConferenceRoomDto =
        postJson(serverUrl, token, "/api/v1/conferences", buildJsonObject {
            put("title", title)
            put("channelId", channelId)
        }, ConferenceRoomEnvelope.serializer()).room

    suspend fun createConferenceLiveKitToken(serverUrl: String, token: String, roomId: String): ConferenceLiveKitTokenEnvelope =
        postJson(serverUrl, token, "/api/v1/conferences/${roomId.urlPart()}/livekit-token", JsonObject(emptyMap()), ConferenceLiveKitTokenEnvelope.serializer())

    suspend fun getConferenceRecordingStatus(serverUrl: String, token: String, roomId: String): ConferenceRecordingStatusDto =
        getJson(serverUrl, token, "/api/v1/conferences/${roomId.urlPart()}/recording", ConferenceRecordingStatusDto.serializer())

    suspend fun startConferenceRecording(serverUrl: String, token: String, roomId: String): ConferenceRecordingStatusDto =
        postJson(serverUrl, token, "/api/v1/conferences/${roomId.urlPart()}/recording/start", JsonObject(emptyMap()), ConferenceRecordingStatusDto.serializer())

    suspend fun stopConferenceRecording(serverUrl: String, token: String, roomId: String): ConferenceRecordingStatusDto =
        postJson(serverUrl, token, "/api/v1/conferences/${roomId.urlPart()}/recording/stop", JsonObject(emptyMap()), ConferenceRecordingStatusDto.serializer())

    suspend fun transcribeConferenceRecording(serverUrl: String, token: String, roomId: String): ConferenceRecordingStatusDto =
        postJson(serverUrl, token, "/api/v1/conferences/${roomId.urlPart()}/recording/transcribe", JsonObject(emptyMap()), ConferenceRecordingStatusDto.serializer())

    suspend fun createLiveKitToken(
        serverUrl: String,
        token: String,
        callId: String,
        toUserId: String,
        mediaType: String,
        channelId: String?,
    ): LiveKitTokenEnvelope =
        postJson(serverUrl, token, "/api/v1/calls/livekit-token", buildJsonObject {
            put("callId", callId)
            put("toUserId", toUserId)
            put("mediaType", mediaType)
            put("channelId", channelId)
        }, LiveKitTokenEnvelope.serializer())

    private suspend fun <T> getJson(serverUrl: String, token: String, path: String, serializer: KSerializer<T>): T =
        send(baseRequest(serverUrl, token, path).get(), serializer)

    /**
     * Bodies are serialized with toString, which gives compact JSON, and labelled with
     * JSON_MEDIA_TYPE; putJson and patchJson do the same with another method.
     */
    private suspend fun <T> postJson(serverUrl: String, token: String, path: String, body: JsonElement, serializer: KSerializer<T>): T =
        send(baseRequest(serverUrl, token, path).post(body.toString().toRequestBody(JSON_MEDIA_TYPE)), serializer)

    private suspend fun <T> putJson(serverUrl: String, token: String, path: String, body: JsonElement, serializer: KSerializer<T>): T =
        send(baseRequest(serverUrl, token, path).put(body.toString().toRequestBody(JSON_MEDIA_TYPE)), serializer)

    private suspend fun <T> patchJson(serverUrl: String, token: String, path: String, body: JsonElement, serializer: KSerializer<T>): T =
        send(baseRequest(serverUrl, token, path).patch(body.toString().toRequestBody(JSON_MEDIA_TYPE)), serializer)

    /**
     * execute blocks the calling thread until the response arrives, so it is moved to
     * Dispatchers.IO; the client's 15-second connect and 60-second read timeouts bound that wait.
     */
    private suspend fun <T> send(builder: Request.Builder, serializer: KSerializer<T>): T = withContext(Dispatchers.IO) {
        // use closes the response on every path, including the throw for a failed status, which
        // releases the connection.
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw response.toApiException()
            // An empty body (e.g. 204) reads as an empty JSON object.
            val text = response.body?.string().orEmpty().ifBlank { "{}" }
            // A body that does not match the serializer throws kotlinx.serialization's exception
            // here, not ObsatecApiException.
            json.decodeFromString(serializer, text)
        }
    }

    /**
     * Only the ticket field is required; other fields in the reply are ignored by the json
     * configuration.
     */
    @Serializable
    private data class TicketEnvelope(val ticket: String)

    companion object {
        /**
         * The charset parameter tells the server that bodies produced by toString are UTF-8.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * http:// and https:// addresses are kept (trimmed, without trailing slash), an address
         * without a scheme gets https://, anything else is rejected with null.
         */
        fun normalizeServerUrl(raw: String): String? {
            // Surrounding whitespace is dropped first, and a blank or all-space input gives null.
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return null
            val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
            val scheme = withScheme.substringBefore("://").lowercase()
            if (scheme != "http" && scheme != "https") return null
            if (withScheme.toHttpUrlOrNull() == null) return null
            return withScheme.trimEnd('/')
        }
    }
}

/**
 * Reads the response body itself, so it must run before anything else consumes the body; send
 * calls it before reading the text.
 */
internal fun Response.toApiException(): ObsatecApiException {
    val body = body?.string()
    // Unparsable or blank error text falls back to the HTTP status message.
    val message = try {
        // A blank or non-JSON body makes decoding throw, and the catch turns that into a null
        // message.
        Json { ignoreUnknownKeys = true }.decodeFromString(ErrorEnvelope.serializer(), body.orEmpty()).error
    } catch (e: Exception) {
        null
    }
    // A 400 reply with an error text passes that text through; a 502 with an empty body or a blank
    // error gets a fixed Russian text ending in "HTTP 502".
    val fallback = message?.takeIf { !it.isBlank() } ?: "Ошибка сервера: HTTP $code"
    // The exception carries this response's HTTP status code alongside the chosen message.
    return ObsatecApiException(code, fallback)
}

/**
 * Form-style encoding: spaces become plus signs.
 */
internal fun String.urlPart(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
