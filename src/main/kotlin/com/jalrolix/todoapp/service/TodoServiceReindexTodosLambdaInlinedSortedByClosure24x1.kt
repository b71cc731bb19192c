package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.todo.Todo

class TodoServiceReindexTodosLambdaInlinedSortedByClosure24x1 : Comparator<Todo> {
    override fun compare(a: Todo, b: Todo): Int {
        // Compare based on last update time
        return compareValues(a.updatedAt, b.updatedAt)
    }
}
