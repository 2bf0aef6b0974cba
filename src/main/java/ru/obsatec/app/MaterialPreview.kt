package ru.obsatec.app

/**
 * url defaults to null, so callers may omit it.
 */
data class MaterialPreview(
    val id: String,
    val title: String,
    val kind: String,
    val meta: String,
    val details: String,
    val channelId: String,
    val timestamp: Long,
    val url: String? = null,
)
