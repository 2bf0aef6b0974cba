/*
 * Holds one application snapshot as a serializable value, with typed users, channels, messages,
 * rooms and stickers, and with events, notes, calls and organization kept as raw JSON objects.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so decoding accepts JSON that omits any key, yielding empty
 * collections and a null organization.
 */
@Serializable
data class AppSnapshotDto(
    val users: Map<String, UserDto> = emptyMap(),
    val channels: List<ChannelDto> = emptyList(),
    val messages: List<MessageDto> = emptyList(),
    val events: List<JsonObject> = emptyList(),
    val notes: List<JsonObject> = emptyList(),
    val calls: List<JsonObject> = emptyList(),
    val conferenceRooms: List<ConferenceRoomDto> = emptyList(),
    val customStickers: List<CustomStickerDto> = emptyList(),
    val organization: JsonObject? = null,
)
