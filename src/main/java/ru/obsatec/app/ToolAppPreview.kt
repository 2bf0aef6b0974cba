package ru.obsatec.app

/**
 * Visible only within this file; every field is required and non-null.
 */
private data class ToolAppPreview(
    val id: String,
    val name: String,
    val url: String,
    val kind: String,
    val description: String,
    val allowEmbed: Boolean,
    val identity: String,
)
