/*
 * Holds the username, password, email and name fields for a user request.
 */
package com.jalrolix.todoapp.controller.user

data class UserRequest(
    val username: String,
    val password: String,
    val email: String,
    val firstName: String,
    val lastName: String
)
