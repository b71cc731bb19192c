/*
 * Wraps a success flag and a message with optional typed data, where data is null unless given.
 */
package com.jalrolix.todoapp.controller.user

data class ApiResponse<T>(val success: Boolean, val message: String, val data: T? = null)
