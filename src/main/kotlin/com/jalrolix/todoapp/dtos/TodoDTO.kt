package com.jalrolix.todoapp.dtos

import com.jalrolix.todoapp.model.todo.TodoStatus
import java.time.LocalDateTime

/**
 * Unlike CreateTodoDTO, files and dashboardIds are non-null here; an empty list stands for none.
 */
data class TodoDTO(
    val todoId: Long,
    val title: String,
    val description: String?,
    val status: TodoStatus,
    val priority: String?,
    val dueDate: LocalDateTime?,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime,
    val files: List<FileDTO>,
    val content: String?,
    val tags: List<String>?,
    val sortIndex: Int?,
    val dashboardIds: List<Long>,
)
