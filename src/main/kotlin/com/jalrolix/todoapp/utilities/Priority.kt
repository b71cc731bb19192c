package com.jalrolix.todoapp.utilities

enum class Priority {
    LOW,
    MEDIUM,
    HIGH;

    // "Low", "Medium", "High": reads back through Priority.valueOf(text.uppercase())
    fun displayName(): String = name.lowercase().replaceFirstChar { it.uppercase() }
}
