/*
 * Wraps convertToTodoDTO as a function object fixed to one time zone, so lists can be mapped by
 * passing it to map.
 */
package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.dtos.TodoDTO
import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.utilities.convertToTodoDTO
import java.time.ZoneId

internal class TodoDTOMapper(private val userTimeZone: ZoneId) : (Todo) -> TodoDTO {
    override fun invoke(todo: Todo): TodoDTO {
        return convertToTodoDTO(todo, userTimeZone)
    }
}
