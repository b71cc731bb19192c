package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.todo.TodoStatus
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface TodoStatusRepository : JpaRepository<TodoStatus, Long> {
    /**
     * Both finders declare non-null returns, so Spring Data throws rather than returning null when
     * no row matches.
     */
    fun findByStatusId(statusId: Long): TodoStatus
    fun findByStatusCode(statusCode: String): TodoStatus
}
