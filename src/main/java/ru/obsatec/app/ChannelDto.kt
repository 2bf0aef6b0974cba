/*
 * Holds one channel record for kotlinx.serialization, with member, admin and pinned-message lists
 * alongside optional descriptive fields.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * On decoding only id and name are required, and any other absent field takes its default value.
 */
@Serializable
data class ChannelDto(
    val id: String,
    val name: String,
    val type: String = "PUBLIC",
    val description: String? = null,
    val topic: String? = null,
    val cover: String? = null,
    val avatar: String? = null,
    val members: List<String> = emptyList(),
    val admins: List<String> = emptyList(),
    val pinnedMessages: List<String> = emptyList(),
    val unreadCount: Int? = 0,
    val pinnedBy: List<String> = emptyList(),
    val ownerId: String? = null
)
