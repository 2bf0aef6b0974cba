package ru.obsatec.app

/**
 * Every field is required and non-null.
 */
data class ToolAppPreview(
    val id: String,
    val name: String,
    val url: String,
    val kind: String,
    val description: String,
    val allowEmbed: Boolean,
    val identity: String,
)
