/*
 * Serializable reminder record; every field has a default, so missing keys still decode.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class MessageReminderDto(
    val id: String = "",
    val userId: String = "",
    val remindAt: Long = 0,
    val createdAt: Long = 0,
    val notifiedAt: Long? = null,
)
