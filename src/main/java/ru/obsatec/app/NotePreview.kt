package ru.obsatec.app

/**
 * dueAt and reminderTime may be null, createdAt never.
 */
data class NotePreview(
    val id: String,
    val content: String,
    val createdAt: Long,
    val dueAt: Long?,
    val reminderTime: Long?,
    val isDone: Boolean,
    val kind: String,
)
