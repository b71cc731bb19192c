/*
 * Pairs a category name with a non-nullable visibility flag for a user preference.
 */
package com.jalrolix.todoapp.dtos

data class UserPreferenceUpdateDTO(
    val categoryName: String,
    val visible: Boolean
)
