package ru.obsatec.app

/**
 * Visible only in this file; dueAt and reminderTime may be null, createdAt never.
 */
private data class NotePreview(
    val id: String,
    val content: String,
    val createdAt: Long,
    val dueAt: Long?,
    val reminderTime: Long?,
    val isDone: Boolean,
    val kind: String,
)
