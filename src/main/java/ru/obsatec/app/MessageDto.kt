/*
 * Holds one chat message for kotlinx.serialization; only id, channelId and userId lack defaults,
 * so they alone must be present when decoding.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults: nullable fields become null, lists and maps become empty, type
 * becomes "text" and timestamp becomes zero.
 */
@Serializable
data class MessageDto(
    val id: String,
    val clientMessageId: String? = null,
    val channelId: String,
    val userId: String,
    val content: String = "",
    val timestamp: Long = 0,
    val editedAt: Long? = null,
    val deletedAt: Long? = null,
    val deletedBy: String? = null,
    val attachments: List<AttachmentDto> = emptyList(),
    val reactions: Map<String, List<String>> = emptyMap(),
    val isSystem: Boolean = false,
    val replyToId: String? = null,
    val type: String = "text",
    val poll: PollDto? = null,
    val deliveredTo: List<String> = emptyList(),
    val readBy: List<String> = emptyList(),
    val viewedBy: List<String> = emptyList(),
    val savedBy: List<String> = emptyList(),
    val reminders: List<MessageReminderDto> = emptyList(),
    val tags: List<String> = emptyList(),
    val isConfidential: Boolean = false,
    val scheduledAt: Long? = null,
    val scheduledStatus: String? = null
)
