package com.jalrolix.todoapp.controller.password

/**
 * Request body for /password-match: the user id and the password to verify.
 */
data class PasswordMatchRequest(
    val userId: Long,
    val currentPassword: String
)
