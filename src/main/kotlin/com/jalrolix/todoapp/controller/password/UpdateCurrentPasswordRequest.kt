package com.jalrolix.todoapp.controller.password

/**
 * Request body for /update-current-password: the user id, the current password and its
 * replacement.
 */
data class UpdateCurrentPasswordRequest(
    val userId: Long,
    val currentPassword: String,
    val newPassword: String
)
