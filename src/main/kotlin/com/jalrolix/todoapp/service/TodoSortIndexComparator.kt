package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.todo.Todo

/**
 * Ascending by sortIndex; compareValues ranks a null before any value.
 */
class TodoSortIndexComparator : Comparator<Todo> {
    override fun compare(a: Todo, b: Todo): Int {
        // Compare based on sort index
        return compareValues(a.sortIndex, b.sortIndex)
    }
}
