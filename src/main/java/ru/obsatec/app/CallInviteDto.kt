/*
 * Carries a serializable call invitation between two user ids; decoding can omit type, defaulting
 * to "video", and channelId, defaulting to null.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class CallInviteDto(
    val callId: String,
    val fromUserId: String,
    val toUserId: String,
    val type: String = "video",
    val timestamp: Long,
    val channelId: String? = null
)
