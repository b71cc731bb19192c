package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.todo.Todo

// Matches the moved todo
internal class MovedTodoMatcher(private val movedTodoId: Long) : (Todo) -> Boolean {
    override fun invoke(todo: Todo): Boolean {
        return todo.todoId == movedTodoId
    }
}
