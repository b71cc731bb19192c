package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.column.ColumnObject
import com.jalrolix.todoapp.model.todo.TodoStatus
import com.jalrolix.todoapp.repository.TodoStatusRepository
import org.springframework.stereotype.Service

@Service
class TodoStatusService(
    private val todoStatusRepository: TodoStatusRepository
) {

    fun findByStatusId(statusId: Long): TodoStatus? {
        return todoStatusRepository.findByStatusId(statusId)
    }

    fun findByStatusCode(statusCode: String): TodoStatus? {
        return todoStatusRepository.findByStatusCode(statusCode)
    }

    fun getAllStatuses(): List<TodoStatus> {
        return todoStatusRepository.findAll()
    }

    /**
     * Each status yields one ColumnObject from its code and name, keeping the order findAll
     * returns.
     */
    fun getAllColumns(): List<ColumnObject> {
        return todoStatusRepository.findAll().map { status ->
            ColumnObject(status.statusCode, status.statusName)
        }
    }
}
