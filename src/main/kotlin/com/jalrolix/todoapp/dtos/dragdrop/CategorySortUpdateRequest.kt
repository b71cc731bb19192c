/*
 * Pairs a category code with the display order it is to move to.
 */
package com.jalrolix.todoapp.dtos.dragdrop

data class CategorySortUpdateRequest(
    val categoryCode: String,
    val newDisplayOrder: Int
)
