package com.jalrolix.todoapp.dtos

import java.time.LocalDateTime

/**
 * Only title is non-null; every other field, including dashboardIds, may be null.
 */
data class CreateTodoDTO(
    val title: String,
    val description: String?,
    val statusId: Long?,
    val priority: String?,
    val dueDate: LocalDateTime?,
    val files: List<FileDTO>?,
    val content: String?,
    val tags: List<String>?,
    val timezone: String?,
    val dashboardIds: List<Long>? // Associate with dashboards
)
