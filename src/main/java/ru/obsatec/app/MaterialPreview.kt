package ru.obsatec.app

/**
 * Visible only in this file; url defaults to null, so callers may omit it.
 */
private data class MaterialPreview(
    val id: String,
    val title: String,
    val kind: String,
    val meta: String,
    val details: String,
    val channelId: String,
    val timestamp: Long,
    val url: String? = null,
)
