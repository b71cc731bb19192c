package com.jalrolix.todoapp.controller.todos

import com.jalrolix.todoapp.dtos.TodoDTO

// Orders todos by ascending sortIndex; todos without one go last.
class TodoDTOSortIndexComparator : Comparator<TodoDTO> {
    override fun compare(a: TodoDTO, b: TodoDTO): Int {
        // A missing sortIndex counts as Int.MAX_VALUE, so 3, null, 1 sorts to 1, 3, null.
        val first = a.sortIndex ?: Int.MAX_VALUE
        val second = b.sortIndex ?: Int.MAX_VALUE
        return when {
            first > second -> 1
            first < second -> -1
            else -> 0
        }
    }
}
