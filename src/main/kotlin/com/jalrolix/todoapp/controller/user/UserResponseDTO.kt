/*
 * Immutable value holding a user's id, email, names and last update time.
 */
package com.jalrolix.todoapp.controller.user

import java.time.LocalDateTime

data class UserResponseDTO(
    val userId: Long,
    val email: String,
    val firstName: String,
    val lastName: String,
    val updatedAt: LocalDateTime
)
