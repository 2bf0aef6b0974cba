/*
 * Serializable conference room list with a configuration flag and an optional server time; when
 * decoding, missing fields take their default values.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class ConferenceListEnvelope(
    val rooms: List<ConferenceRoomDto> = emptyList(),
    val liveKitConfigured: Boolean = false,
    val serverTime: Long? = null,
)
