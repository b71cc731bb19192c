package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.model.todo.TodoStatus
import java.time.LocalDateTime
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface TodoRepository : JpaRepository<Todo, Long> {
    fun findByUserId(userId: Long): List<Todo>
    fun findAllByStatus(status: TodoStatus): List<Todo>
    fun findByUserId(userId: Long, pageable: Pageable): Page<Todo>
    fun findByTodoId(todoId: Long): Todo?
    fun findByUserIdAndTodoId(userId: Long, todoId: Long): Todo?
    fun deleteAllByUserId(userId: Long): Boolean
    fun findAllByStatusStatusCode(statusCode: String): List<Todo>
    fun findAllByStatusStatusId(statusId: Long): List<Todo>
    fun deleteByTodoId(todoId: Long): Boolean
    fun findAllByUserIdAndStatusStatusCode(userId: Long, statusCode: String): List<Todo>

    fun findAllBySortIndexGreaterThan(sortIndex: Int): List<Todo>

    @Query("""
    SELECT t FROM Todo t 
    WHERE t.userId = :userId 
    AND t.dueDate BETWEEN :startDateTime AND :endDateTime 
    AND t.status.statusCode != 'COMPLETED'
    ORDER BY CASE 
        WHEN t.priority = 'HIGH' THEN 1 
        WHEN t.priority = 'MEDIUM' THEN 2 
        WHEN t.priority = 'LOW' THEN 3 
        ELSE 4 
    END
""")
    fun findByUserIdAndDueDateBetweenOrderByPriority(
        userId: Long,
        startDateTime: LocalDateTime,
        endDateTime: LocalDateTime
    ): List<Todo>

    fun countTodosByUserIdAndDueDateBetween(userId: Long, startDateTime: LocalDateTime, endDateTime: LocalDateTime): Int

    fun findTopByUserIdAndStatusStatusCodeOrderBySortIndexDesc(userId: Long, statusCode: String): Todo?
}
