/*
 * Holds one mail message as a flat serializable record of sender, recipients, bodies, folder, read
 * state and attachments.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input missing any field; html
 * alone defaults to null.
 */
@Serializable
data class MailMessageDto(
    val id: String = "",
    val threadId: String = "",
    val subject: String = "",
    val fromName: String = "",
    val fromEmail: String = "",
    val to: List<String> = emptyList(),
    val cc: List<String> = emptyList(),
    val date: Long = 0,
    val snippet: String = "",
    val text: String = "",
    val html: String? = null,
    val folder: String = "inbox",
    val direction: String = "inbound",
    val unread: Boolean = false,
    val attachments: List<MailAttachmentDto> = emptyList(),
)
