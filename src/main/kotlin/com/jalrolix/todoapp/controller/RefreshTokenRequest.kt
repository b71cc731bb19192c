/*
 * Immutable request body that carries a single token string.
 */
package com.jalrolix.todoapp.controller

data class RefreshTokenRequest(val token: String)
