/*
 * Describes one dashboard and its total task count as immutable values, without the tasks
 * themselves.
 */
package com.jalrolix.todoapp.dtos

import java.time.LocalDateTime

data class DashboardOnlyDTO(
    val dashboardId: Long,
    val userId: Long,
    val name: String,
    val isDefault: Boolean,
    val totalTasks: Int,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime
)
