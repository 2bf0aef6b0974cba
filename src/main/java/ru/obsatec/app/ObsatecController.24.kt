package ru.obsatec.app

import io.livekit.android.room.track.VideoTrack

import java.util.Calendar

import kotlin.math.abs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private val defaultMoreSectionOrder = listOf(
    "calendar",
    "mail",
    "notes",
    "materials",
    "ai",
    "calls",
    "conferences",
    "tools",
    "marketplace",
    "admin",
)

// Pinned chats first (in the user's pin order), then by latest message, newest first.
fun buildChatItems(snapshot: AppSnapshotDto, currentUserId: String?, chatPinOrder: List<String> = emptyList()): List<ChatItem> = snapshot.channels
    .filter { channel -> currentUserId == null || currentUserId in channel.members || snapshot.users[currentUserId]?.role in setOf("OWNER", "ADMIN") }
    .let { channels ->
        val ordered = reconcileChatPinOrder(chatPinOrder, channels, currentUserId).withIndex().associate { (index, channelId) -> channelId to index }
        // A null user, a member, or an OWNER or ADMIN sees the channel.
        channels
            .map { channel ->
        val lastMessage = snapshot.messages
            .filter { it.channelId == channel.id && it.deletedAt == null }
            .maxByOrNull { it.timestamp }
        val otherUserId = if (channel.type == "DM") channel.members.firstOrNull { it != currentUserId } else null
        ChatItem(
            channel = channel,
            lastMessage = lastMessage,
            otherUser = otherUserId?.let { snapshot.users[it] },
        )
            }
            .sortedWith(
                compareByDescending<ChatItem> { currentUserId != null && currentUserId in it.channel.pinnedBy }
                    .thenBy { ordered[it.channel.id] ?: Int.MAX_VALUE }
                    .thenByDescending { it.lastMessage?.timestamp ?: 0L },
            )
    }

fun reconcileChatPinOrder(order: List<String>, channels: List<ChannelDto>, currentUserId: String?): List<String> {
    if (currentUserId == null) return emptyList()
    val pinned = channels.filter { currentUserId in it.pinnedBy }.map { it.id }
    // Keeps the saved order for channels that are still pinned and appends newly pinned ones. For
    // example, order [b, x] with pinned [a, b] gives [b, a].
    return (order.filter { it in pinned.toSet() } + pinned.filterNot { it in order }).distinct()
}

/**
 * Unknown ids are dropped, and sections missing from the saved order are appended in default
 * order.
 */
fun reconcileMoreSectionOrder(order: List<String>, available: List<String> = defaultMoreSectionOrder): List<String> =
    (order.filter { it in available.toSet() } + available.filterNot { it in order }).distinct()

/**
 * Deleted messages are kept here, unlike in the chat list.
 */
fun messagesForChannel(snapshot: AppSnapshotDto, channelId: String): List<MessageDto> = snapshot.messages
    .filter { it.channelId == channelId }
    .sortedBy { it.timestamp }

private fun pickInitialChannel(snapshot: AppSnapshotDto, userId: String): String? = buildChatItems(snapshot, userId).firstOrNull()?.channel?.id

/**
 * Splits on commas, semicolons and whitespace and keeps at most 8 distinct lowercase tags. For
 * example, "#Work, work;Ops" gives [work, ops].
 */
private fun normalizeTagInput(value: String): List<String> = value
    .split(Regex("[,;\\s]+"))
    .map { it.trim().trimStart('#').lowercase() }
    .filter { it.length in 2..32 }
    .map { it.replace(Regex("[^\\p{L}\\p{N}_-]+"), "") }
    .filter { it.isNotBlank() }
    .distinct()
    .take(8)

// Each line is "text|imageUrl"; a line holding only an image URL becomes an image-only option.
private fun parsePollOptions(value: String): List<PollOptionDto> = value.lines()
    .mapNotNull { rawLine ->
        val line = rawLine.trim()
        if (line.isBlank()) return@mapNotNull null
        val parts = line.split("|", limit = 2)
        val left = parts.getOrElse(0) { "" }.trim()
        val right = parts.getOrElse(1) { "" }.trim()
        val candidate = right.ifBlank { if (left.looksLikeImageUrl()) left else "" }
        // The text is dropped only when the left part is the image URL and there is no right part.
        val text = left.takeUnless { it.looksLikeImageUrl() && right.isBlank() }.orEmpty()
        if (text.isBlank() && candidate.isBlank()) return@mapNotNull null
        val imageUrl = candidate.takeIf { it.looksLikeImageUrl() }
        PollOptionDto("", text = text, imageUrl = imageUrl, imageName = imageUrl?.substringAfterLast('/')?.substringBefore('?')?.takeIf { it.isNotBlank() })
    }
    .filter { it.text.isNotBlank() || !it.imageUrl.isNullOrBlank() }
    .distinctBy { "${it.text.lowercase()}::${it.imageUrl.orEmpty()}" }
    .take(12)

private fun JsonObject.stringField(name: String): String = this[name]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()

private fun JsonObject.longField(name: String): Long? = this[name]?.jsonPrimitive?.contentOrNull?.toLongOrNull()

private fun JsonObject.booleanField(name: String): Boolean = this[name]?.jsonPrimitive?.booleanOrNull == true

private fun JsonObject.objectField(name: String): JsonObject? = this[name] as? JsonObject

private fun JsonObject.objectListField(name: String): List<JsonObject> = (this[name] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

private fun JsonObject.isDoneNote(): Boolean = booleanField("isDone") || stringField("status") == "done"

// Null values in replacements remove the field.
private fun JsonObject.copyWithFields(replacements: Map<String, JsonElement?>): JsonObject = buildJsonObject {
    // Replaced keys are written after the kept fields, so they end up last.
    this@copyWithFields.forEach { (key, value) ->
        if (key !in replacements) put(key, value)
    }
    replacements.forEach { (key, value) ->
        value?.let { put(key, it) }
    }
}

/**
 * Falls back to the url when the id is blank, and is lowercased for case-insensitive matching.
 */
private fun JsonObject.oneCIdentity(): String = stringField("id").ifBlank { stringField("url") }.lowercase()

/**
 * A null receiver starts from an empty object, and other flags under features and apps are kept.
 */
private fun JsonObject?.withOneCAccessEnabled(): JsonObject {
    val existing = this ?: buildJsonObject { }
    val features = (existing.objectField("features") ?: buildJsonObject { }).copyWithFields(mapOf("integrations1c" to JsonPrimitive(true)))
    val apps = (existing.objectField("apps") ?: buildJsonObject { }).copyWithFields(mapOf("onec" to JsonPrimitive(true)))
    return existing.copyWithFields(mapOf("features" to features, "apps" to apps))
}

private fun ObsatecUiState.canManageUsers(): Boolean = currentUser?.role in setOf("OWNER", "ADMIN")

private fun String.looksLikeImageUrl(): Boolean = trim().let { value ->
    (value.startsWith("https://", ignoreCase = true) || value.startsWith("http://", ignoreCase = true)) &&
        listOf(".png", ".jpg", ".jpeg", ".webp", ".gif").any { ext -> value.substringBefore('?').endsWith(ext, true) }
}

private fun buildAiContext(state: ObsatecUiState): String {
    val channel = state.selectedChannel
    val usersById = state.snapshot.users
    // Takes the latest 8 non-deleted messages and puts them back in chronological order.
    val source = state.snapshot.messages
        .filter { channel == null || it.channelId == channel.id }
        .filter { it.deletedAt == null }
        .sortedByDescending { it.timestamp }
        .take(8)
        .reversed()
    if (channel == null && source.isEmpty()) return ""
    return buildList {
        if (channel != null) add("Текущий чат: ${displayName(channel, state.currentUserId, usersById)}")
        source.forEach { message ->
            val author = usersById[message.userId]?.let(::displayName) ?: message.userId
            add("$author: ${previewText(message)}")
        }
    }.joinToString("\n").take(4000)
}

// Cycles the schedule: unset or past -> in one hour; in about one hour -> tomorrow 09:00; otherwise cleared.
private fun nextSchedulePoint(current: Long?): Long? {
    val now = System.currentTimeMillis()
    if (current != null && current > now) {
        // Counts as "about one hour" when within 5 minutes of now plus one hour; for example, a
        // value 58 minutes ahead is 2 minutes off, so it moves to tomorrow 09:00.
        val nearHour = abs(current - (now + 3_600_000L)) < 300_000L
        if (!nearHour) return null
        // Calendar.getInstance uses the device's default time zone, so 09:00 is local time.
        return Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    // Reached when the value is unset or not in the future.
    return now + 3_600_000L
}

private fun Throwable.readableMessage(fallback: String): String = message?.trim().orEmpty().ifBlank { fallback }

/**
 * Matches the first occurrence anywhere in the text, nested objects included; a blank value gives
 * null.
 */
private fun String.jsonStringValue(key: String): String? = Regex("\"${Regex.escape(key)}\"\\s*:\\s*\"([^\"]*)\"")
    .find(this)
    ?.groupValues
    ?.getOrNull(1)
    ?.replace("\\\"", "\"")
    ?.takeIf { it.isNotBlank() }

/**
 * Matches digits only, and a number too large for Long gives null.
 */
private fun String.jsonLongValue(key: String): Long? = Regex("\"${Regex.escape(key)}\"\\s*:\\s*(\\d+)")
    .find(this)
    ?.groupValues
    ?.getOrNull(1)
    ?.toLongOrNull()

/**
 * Compares by reference, so an equal but distinct track instance is still added.
 */
private fun List<VideoTrack>.withTrack(track: VideoTrack): List<VideoTrack> = if (any { it === track }) this else this + track

private fun List<VideoTrack>.withoutTrack(track: VideoTrack): List<VideoTrack> = filterNot { it === track }

private fun <T> List<T>.upsert(value: T, idOf: (T) -> String): List<T> {
    val targetId = idOf(value)
    var replaced = false
    val next = map { item ->
        if (idOf(item) == targetId) {
            replaced = true
            value
        } else item
    }
    // Every item with a matching id is replaced in place; the value is appended only when nothing
    // matched.
    return if (replaced) next else next + value
}
