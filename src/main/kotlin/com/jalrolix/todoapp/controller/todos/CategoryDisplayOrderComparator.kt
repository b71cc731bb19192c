package com.jalrolix.todoapp.controller.todos

import com.jalrolix.todoapp.model.UserPreference

// Orders category names by the displayOrder of the user's preference for each
class CategoryDisplayOrderComparator(
    private val userPreferences: Map<String, UserPreference>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // compareValues ranks null lowest, so categories without a preference or displayOrder sort
        // first.
        return compareValues(userPreferences[a]?.displayOrder, userPreferences[b]?.displayOrder)
    }
}
