/*
 * Carries a single name value used to update a dashboard.
 */
package com.jalrolix.todoapp.dtos

data class UpdateDashboardDTO(
    val name: String
)
