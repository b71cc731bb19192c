/*
 * Holds user update values; every field is nullable, so any may be left absent.
 */
package com.jalrolix.todoapp.dtos

import java.time.LocalDateTime

data class UpdatedUserDTO(
    val password: String?,
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val updatedAt: LocalDateTime?,
)
