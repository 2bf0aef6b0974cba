package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * Опрос: вопрос, варианты ответа и голоса пользователей (ключ — id пользователя,
 * значение — выбранные варианты).
 */
@Serializable
data class PollDto(
    val question: String = "",
    val options: List<PollOptionDto> = emptyList(),
    val votes: Map<String, List<String>> = emptyMap(),
    val allowMultiple: Boolean = false,
    val anonymous: Boolean = false,
    val closesAt: Long? = null,
    val closedAt: Long? = null,
    val closedBy: String? = null,
    val createdBy: String = "",
    val createdAt: Long = 0L,
)
