package com.jalrolix.todoapp.dtos.dragdrop

data class TodoMoveRequest(
    val todoId: Long,
    val newSortIndex: Int,
    val categoryCode: String,
    val activeDashboardId: Long
)
