package ru.obsatec.app

import kotlinx.serialization.Serializable

/** Запрос на создание опроса. */
@Serializable
internal data class PollCreateDto(
    val question: String,
    val options: List<PollOptionDto>,
    val votes: Map<String, List<String>>,
    val allowMultiple: Boolean = false,
    val anonymous: Boolean = false,
    val closesAt: Long? = null,
    val closedAt: Long? = null,
    val closedBy: String? = null,
    val createdBy: String = "",
    val createdAt: Long
)
