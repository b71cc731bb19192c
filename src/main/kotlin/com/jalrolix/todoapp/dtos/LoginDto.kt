/*
 * Pairs a password with an email as one immutable value.
 */
package com.jalrolix.todoapp.dtos

data class LoginDto(
    val password: String,
    val email: String
)
