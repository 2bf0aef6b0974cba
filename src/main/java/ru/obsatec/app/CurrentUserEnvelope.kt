/*
 * Serializable wrapper holding one user under a field named user.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class CurrentUserEnvelope(
    val user: UserDto,
)
