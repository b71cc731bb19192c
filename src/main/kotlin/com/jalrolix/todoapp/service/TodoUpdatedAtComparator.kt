package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.todo.Todo

/**
 * Oldest update first; compareValues ranks a null updatedAt before any time.
 */
class TodoUpdatedAtComparator : Comparator<Todo> {
    override fun compare(a: Todo, b: Todo): Int {
        // Compare based on last update time
        return compareValues(a.updatedAt, b.updatedAt)
    }
}
