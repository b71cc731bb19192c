package com.jalrolix.todoapp.controller.todos

import com.jalrolix.todoapp.dtos.TodoDTO

// Orders todos by ascending sortIndex; todos without one go last.
class TodosControllerGetCategorizedTodosLambdaInlinedSortedByClosure3x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = (a as TodoDTO).sortIndex ?: Int.MAX_VALUE
        val second = (b as TodoDTO).sortIndex ?: Int.MAX_VALUE
        return when {
            first > second -> 1
            first < second -> -1
            else -> 0
        }
    }
}
