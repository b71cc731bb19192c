/*
 * Response body that pairs an access token with a refresh token.
 */
package com.jalrolix.todoapp.controller.auth

data class AuthenticationResponse(val accessToken: String,val refreshToken: String)
