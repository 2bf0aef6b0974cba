/*
 * Kotlinx-serializable wrapper that nests one conference room under the key room.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class ConferenceRoomEnvelope(
    val room: ConferenceRoomDto,
)
