/*
 * Turns users, channels and messages into display text. User names fall back from name to email to
 * id, DM channels show the other member's name, and messages get a one-line preview.
 */
package ru.obsatec.app

fun UserDto.displayName(): String = name.ifBlank { email ?: id }

/**
 * For a DM, the first member other than the current user is looked up. If that member is absent or
 * unknown, the channel name is used, and a blank name gives "Чат".
 */
fun ChannelDto.displayName(currentUserId: String?, users: Map<String, UserDto>): String {
    if (type == "DM" && currentUserId != null) {
        val other = members.firstOrNull { it != currentUserId }
        other?.let { users[it] }?.let { return it.displayName() }
    }
    return name.ifBlank { "Чат" }
}

// Callers write both forms: displayName(channel, ...) and channel.displayName(...), likewise previewText.
@JvmName("channelDisplayName")
fun displayName(channel: ChannelDto, currentUserId: String?, users: Map<String, UserDto>): String = channel.displayName(currentUserId, users)

@JvmName("messagePreviewText")
fun previewText(message: MessageDto): String = message.previewText()

/**
 * The checks run in order, so a deleted message reads as deleted even when it is pending or a
 * sticker. A pending message with blank content shows "Отложено: сообщение".
 */
fun MessageDto.previewText(): String {
    if (deletedAt != null) return "Сообщение удалено"
    if (scheduledStatus == "pending" && scheduledAt != null) return "Отложено: ${content.trim().ifBlank { "сообщение" }}"
    if (type == "sticker") return "Стикер"
    if (type == "poll") return poll?.question?.let { "Опрос: $it" } ?: "Опрос"
    if (content.isNotBlank()) return content.trim()
    if (attachments.isNotEmpty()) return "Вложение: ${attachments.first().name}"
    return "Сообщение"
}
