package ru.obsatec.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// --- Data Models ---

@Serializable
data class UserDto(
    val id: String,
    val name: String = "",
    val email: String? = null,
    val avatar: String = "",
    val role: String = "MEMBER",
    val status: String = "offline",
    val lastSeenAt: Long? = null,
    val statusText: String? = null,
    val jobTitle: String? = null,
    val department: String? = null,
    val phone: String? = null,
    val location: String? = null,
    val managerId: String? = null,
    val skills: List<String> = emptyList(),
    val notificationsEnabled: Boolean? = true,
    val access: JsonObject? = null,
    val oneCApps: List<JsonObject> = emptyList(),
    val mailConnector: JsonObject? = null,
    val password: String? = null
)
