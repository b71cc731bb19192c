package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.model.todo.TodoStatus
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

@Repository
interface TodoRepository : JpaRepository<Todo, Long> {

    /**
     * Matches the status association by entity, not by its code.
     */
    fun findAllByStatus(status: TodoStatus): List<Todo>

    fun findByUserId(userId: Long, pageable: Pageable): Page<Todo>

    fun findByTodoId(todoId: Long): Todo?

    fun findByUserIdAndTodoId(userId: Long, todoId: Long): Todo?

    fun deleteAllByUserId(userId: Long): Long
    fun findAllByStatusStatusCode(statusCode: String): List<Todo>
    fun findAllByStatusStatusId(statusId: Long): List<Todo>
    /**
     * Answers how many rows were removed. A derived delete loads each match and removes it, so it
     * must run inside a transaction.
     */
    fun deleteByTodoId(todoId: Long): Long

    fun findAllByUserIdAndStatusStatusCode(userId: Long, statusCode: String): List<Todo>

    fun findAllBySortIndexGreaterThan(sortIndex: Int): List<Todo>

    fun findByUserIdAndDashboardsDashboardId(userId: Long, dashboardId: Long): MutableList<Todo>

    fun findByUserIdAndDashboardsName(userId: Long, dashboardName: String): MutableList<Todo>

    @Query("SELECT t FROM Todo t LEFT JOIN FETCH t.dashboards WHERE t.userId = :userId")
    fun findByUserIdEagerly(@Param("userId") userId: Long): MutableList<Todo>
    @Query("SELECT DISTINCT t FROM Todo t LEFT JOIN FETCH t.dashboards WHERE t.userId = :userId")
    fun findByUserId(@Param("userId") userId: Long): MutableList<Todo>

    @Query("UPDATE Todo t SET t.sortIndex = :newIndex WHERE t.todoId = :todoId")
    @Modifying
    fun updateSortIndex(todoId: Long, newIndex: Int)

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

    /**
     * Counts every status, completed ones too, unlike the ranked query above. BETWEEN includes
     * both ends.
     */
    fun countTodosByUserIdAndDueDateBetween(userId: Long, startDateTime: LocalDateTime, endDateTime: LocalDateTime): Int

    fun findTopByUserIdAndStatusStatusCodeOrderBySortIndexDesc(userId: Long, statusCode: String): Todo?

    fun findByUserIdAndStatusStatusCode(userId: Long, statusCode: String): List<Todo>

    @Modifying
    @Query("UPDATE Todo t SET t.sortIndex = t.sortIndex + 1 WHERE t.userId = :userId AND t.status.statusCode = :statusCode")
    fun incrementSortIndexesForUserAndStatus(
        @Param("userId") userId: Long,
        @Param("statusCode") statusCode: String
    )

    /**
     * Excludes both COMPLETED and DELETED by code. The start and end bounds are inclusive.
     */
    @Query("SELECT t FROM Todo t WHERE t.userId = :userId AND t.dueDate BETWEEN :start AND :end " +
            "AND t.status.statusCode NOT IN ('COMPLETED', 'DELETED')")
    /**
     * Returns a MutableList, so callers can sort or trim the result in place.
     */
    fun findActiveTodosByUserIdAndDueDateBetween(
        userId: Long,
        start: LocalDateTime,
        end: LocalDateTime
    ): MutableList<Todo>

    @Query("SELECT t FROM Todo t " +
            "JOIN t.dashboards d " +
            "WHERE t.userId = :userId " +
            "AND d.dashboardId = :dashboardId " +
            "AND t.status NOT IN (:statuses) " +
            "AND t.dueDate BETWEEN :start AND :end")
    fun findActiveTodosByUserIdAndDashboardIdAndDueDateBetween(
        userId: Long,
        dashboardId: Long,
        statuses: List<TodoStatus>,
        start: LocalDateTime,
        end: LocalDateTime
    ): MutableList<Todo>

    /**
     * Same filter as the query above, but the dashboard is chosen by name instead of id.
     */
    @Query( "SELECT t FROM Todo t " +
            "JOIN t.dashboards d " +
            "WHERE t.userId = :userId " +
            "AND d.name = :dashboardName " +
            "AND t.status NOT IN (:statuses) " +
            "AND t.dueDate BETWEEN :start AND :end")
    fun findAllTodosByUserIdAndDashboardNameAndDueDateBetween(
        userId: Long,
        dashboardName: String,
        statuses: List<TodoStatus>,
        start: LocalDateTime,
        end: LocalDateTime
    ): MutableList<Todo>

    @Query("SELECT t FROM Todo t " +
            "JOIN t.dashboards d " +
            "WHERE t.userId = :userId " +
            "AND d.dashboardId = :dashboardId " +
            "AND t.status NOT IN (:statuses) " +
            "AND t.dueDate <= :dueDate")
    fun findByUserIdAndDashboardIdAndStatusCodeNotInAndDueDateBefore(
        @Param("userId") userId: Long,
        @Param("dashboardId") dashboardId: Long,
        @Param("statuses") statuses: List<TodoStatus>,
        @Param("dueDate") dueDate: LocalDateTime
    ): MutableList<Todo>

    /**
     * Same as the query above, but the dashboard is chosen by name.
     */
    @Query("SELECT t FROM Todo t " +
            "JOIN t.dashboards d " +
            "WHERE t.userId = :userId " +
            "AND d.name = :dashboardName " +
            "AND t.status NOT IN (:statuses) " +
            "AND t.dueDate <= :dueDate")
    fun findByUserIdAndDashboardNameAndStatusCodeNotInAndDueDateBefore(
        @Param("userId") userId: Long,
        @Param("dashboardName") dashboardName: String,
        @Param("statuses") statuses: List<TodoStatus>,
        @Param("dueDate") dueDate: LocalDateTime
    ): MutableList<Todo>

    /**
     * The same window filter, on one dashboard, with start and end inclusive.
     */
    @Query("SELECT t FROM Todo t " +
            "JOIN t.dashboards d " +
            "WHERE t.userId = :userId " +
            "AND d.dashboardId = :dashboardId " +
            "AND t.dueDate BETWEEN :startOfToday AND :endOfToday " +
            "AND t.status NOT IN (:statuses)")
    /**
     * The dates come before the statuses here, unlike the window method that takes a dashboard id
     * and statuses first. Callers must pass them in this order.
     */
    fun findByUserIdAndDashboardIdAndDueDateBetweenAndStatusNotIn(
        @Param("userId") userId: Long,
        @Param("dashboardId") dashboardId: Long,
        @Param("startOfToday") startOfToday: LocalDateTime,
        @Param("endOfToday") endOfToday: LocalDateTime,
        @Param("statuses") statuses: List<TodoStatus>
    ): MutableList<Todo>

    @Query("SELECT t FROM Todo t JOIN t.tags tg WHERE tg.name = :tagName AND t.userId = :userId")
    fun findTodosByTagNameAndUserId(
        @Param("tagName") tagName: String,
        @Param("userId") userId: Long
    ): MutableList<Todo>

    @Query("SELECT t FROM Todo t LEFT JOIN FETCH t.tags tg WHERE t.userId = :userId")
    fun findAllTodosByUserId(@Param("userId") userId: Long): MutableList<Todo>

    @Query("""
        SELECT DISTINCT t FROM Todo t 
        LEFT JOIN t.tags tg 
        WHERE 
            (LOWER(t.title) LIKE LOWER(CONCAT('%', :keyword, '%')) 
            OR LOWER(t.description) LIKE LOWER(CONCAT('%', :keyword, '%')) 
            OR LOWER(tg.name) LIKE LOWER(CONCAT('%', :keyword, '%')))
            AND t.userId = :userId
            AND (:statusCodes IS NULL OR t.status.statusCode IN :statusCodes)
    """)
    fun searchTodos(
        @Param("keyword") keyword: String,
        @Param("userId") userId: Long,
        @Param("statusCodes") statusCodes: List<String>?
    ): MutableList<Todo>
}
