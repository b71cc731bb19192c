/*
 * Holds the single email field of a forgot-password request body.
 */
package com.jalrolix.todoapp.controller.password

data class ForgotPasswordRequest(
    val email: String
)
