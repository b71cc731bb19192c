/*
 * Carries the four string fields of a signup request, none of them nullable.
 */
package com.jalrolix.todoapp.dtos

data class SignupDTO(
    val email: String,
    val password: String,
    val firstName: String,
    val lastName: String
)
