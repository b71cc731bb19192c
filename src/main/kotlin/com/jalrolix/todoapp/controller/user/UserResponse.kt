/*
 * Immutable holder for one user's identity, names, timestamps, free-form settings and an optional
 * profile picture.
 */
package com.jalrolix.todoapp.controller.user

import java.time.LocalDateTime

/**
 * Being a data class, it compares and hashes by all fields and offers copy; only profilePicture
 * may be null.
 */
data class UserResponse(
    val userId: Long,
    val email: String,
    val firstName: String,
    val lastName: String,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime,
    val userSettings: Map<String, Any>,
    val profilePicture: String?
)
