/*
 * Bundles a token string and a new password string into one value, with equality and copy
 * generated by the data class.
 */
package com.jalrolix.todoapp.controller.password

data class ResetPasswordRequest(val token: String, val newPassword: String)
