/*
 * Response body that returns a single token string to the client.
 */
package com.jalrolix.todoapp.controller

data class TokenResponse(val token:String)
