/*
 * Pairs a status code with the name shown for it.
 */
package com.jalrolix.todoapp.model.column

data class ColumnObject(
    val statusCode: String,
    val statusName: String,
)
