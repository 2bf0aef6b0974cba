/*
 * Pairs a channel with its last message and peer user, either of which may be null.
 */
package ru.obsatec.app

data class ChatItem(
    val channel: ChannelDto,
    val lastMessage: MessageDto?,
    val peer: UserDto?,
)
