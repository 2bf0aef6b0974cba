/*
 * Serializable auth result; a missing ok decodes as false, and missing code or error decode as
 * null.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class AuthActionResponse(
    val ok: Boolean = false,
    val code: String? = null,
    val error: String? = null
)
