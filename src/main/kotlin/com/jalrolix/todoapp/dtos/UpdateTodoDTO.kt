package com.jalrolix.todoapp.dtos

import java.time.LocalDateTime

/**
 * Every property is nullable, so a request may carry any subset of these fields.
 */
data class UpdateTodoDTO(
        val title: String?,
        val description: String?,
        val statusId: Long?,
        val priority: String?,
        val dueDate: LocalDateTime?,
        val files: List<FileDTO>?,
        val content: String?,
        val tags: List<String>?,
        val sortIndex: Int?,
        val dashboardIds: List<Long>? // Allow updating multiple dashboards
)
