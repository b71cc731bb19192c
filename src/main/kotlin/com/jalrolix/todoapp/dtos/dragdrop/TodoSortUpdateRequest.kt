package com.jalrolix.todoapp.dtos.dragdrop

data class TodoSortUpdateRequest(
    val todoId: Long,
    val newSortIndex: Int,
    val categoryCode: String,
    val activeDashboardId: Long
)
