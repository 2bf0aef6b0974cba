package ru.obsatec.app

/**
 * Events of the /ws/chat socket, as RealtimeClient parses them.
 */
sealed class RealtimeEvent {
    data class MessageCreated(val message: MessageDto) : RealtimeEvent()
    data class MessageUpdated(val message: MessageDto) : RealtimeEvent()
    data class ChannelCreated(val channel: ChannelDto) : RealtimeEvent()
    data class ChannelUpdated(val channel: ChannelDto) : RealtimeEvent()
    data class ChannelsUpdated(val channels: List<ChannelDto>) : RealtimeEvent()
    data class UsersUpdated(val users: Map<String, UserDto>) : RealtimeEvent()
    data class ConferenceRoomsUpdated(val rooms: List<ConferenceRoomDto>) : RealtimeEvent()
    data class PresenceUpdated(val userId: String, val status: String, val lastSeenAt: Long?) : RealtimeEvent()
    data object SnapshotRefresh : RealtimeEvent()
}
