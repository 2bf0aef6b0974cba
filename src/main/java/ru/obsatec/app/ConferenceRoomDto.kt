/*
 * Holds one conference room's state as a serializable record, covering its channel link, guest PIN
 * access and its expiry, recording access, and its start and end times.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id lacks a default, so JSON that leaves out any other key still decodes.
 */
@Serializable
data class ConferenceRoomDto(
    val id: String,
    val title: String = "",
    val channelId: String? = null,
    val createdBy: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val status: String = "active",
    val roomName: String = "",
    val guestAccessEnabled: Boolean = false,
    val guestPin: String? = null,
    val guestAccessExpiresAt: Long? = null,
    val recordingAccess: String = "managers",
    val lastStartedAt: Long? = null,
    val lastEndedAt: Long? = null,
    val recording: JsonObject? = null
)
