/*
 * Gives the outward view of a UserPreference. mapUserPreferencesToDTO copies its category name,
 * visibility and display order field by field, leaving out its userId.
 */
package com.jalrolix.todoapp.dtos

import com.jalrolix.todoapp.model.UserPreference

data class UserPreferencesDTO(
    val categoryName: String,
    val visible: Boolean,
    val displayOrder: Int
)

fun mapUserPreferencesToDTO(userPreference: UserPreference): UserPreferencesDTO {
    return UserPreferencesDTO(
        categoryName = userPreference.categoryName,
        visible = userPreference.visible,
        displayOrder = userPreference.displayOrder
    )
}
