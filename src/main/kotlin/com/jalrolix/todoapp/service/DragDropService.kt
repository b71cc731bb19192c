package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.dtos.dragdrop.CategorySortUpdateRequest
import com.jalrolix.todoapp.dtos.dragdrop.TodoMoveRequest
import com.jalrolix.todoapp.dtos.dragdrop.TodoSortUpdateRequest
import com.jalrolix.todoapp.model.todo.TodoStatus
import com.jalrolix.todoapp.repository.TodoRepository
import com.jalrolix.todoapp.repository.TodoStatusRepository
import com.jalrolix.todoapp.repository.UserPreferenceRepository
import com.jalrolix.todoapp.repository.UserSettingsRepository
import jakarta.persistence.EntityManager
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DragDropService(
    private val todoRepository: TodoRepository,
    private val userPreferenceRepository: UserPreferenceRepository,
    private val todoStatusRepository: TodoStatusRepository,
    private var entityManager: EntityManager,
    private val userSettingsRepository: UserSettingsRepository,
    private val dashboardService : DashboardService,
) {

    @Transactional
    fun updateTodoSortIndexes(
        userId: Long,
        updateRequest: TodoSortUpdateRequest
    ): Boolean {
        try {
            val todos = todoRepository
                .findAllByUserIdAndStatusStatusCode(userId, updateRequest.categoryCode)
                .filter { todo -> todo.dashboards.map { it.dashboardId }.contains(updateRequest.activeDashboardId) }
                .toMutableList()

            val initialState = todos.map { todo -> "${todo.todoId}:${todo.sortIndex}" }
            println("Initial state: $initialState")

            // An empty list leaves nothing to reorder; the exception thrown here lands in the
            // catch below and yields false.
            if (todos.isEmpty()) {
                throw RuntimeException(
                    "No todos found for user $userId with status ${updateRequest.categoryCode}"
                )
            }
            if (todos.size > 1) {
                todos.sortWith(TodoSortIndexComparator())
            }

            val sortedState = todos.map { todo -> "${todo.todoId}:${todo.sortIndex}" }
            println("Sorted state: $sortedState")

            val movedTodo = todos.firstOrNull { it.todoId == updateRequest.todoId }
                ?: throw RuntimeException("Todo not found with id: ${updateRequest.todoId}")
            todos.remove(movedTodo)
            todos.add(updateRequest.newSortIndex - 1, movedTodo)

            val repositionedState =
                todos.map { todo -> "${todo.todoId}:${todo.sortIndex}" }
            println("After repositioning: $repositionedState")

            todos.forEachIndexed { index, todo ->
                println("Preparing update for todo ${todo.todoId} to sortIndex ${index + 1}")
                todoRepository.updateSortIndex(todo.todoId, index + 1)
            }
            // Flushing sends the pending updates to the database, and clearing detaches every
            // loaded entity, so the query below builds fresh instances from the rows.
            todoRepository.flush()
            entityManager.clear()

            // This read spans the whole status across all dashboards and is used only for the
            // printed trace.
            val finalTodos = todoRepository.findAllByUserIdAndStatusStatusCode(
                userId, updateRequest.categoryCode
            )
            val finalState = finalTodos.map { todo -> "${todo.todoId}:${todo.sortIndex}" }
            println("Final state: $finalState")
        } catch (e: Exception) {
            val errorMessage = "Error updating todo sort indexes: ${e.message}"
            println(errorMessage)
            e.printStackTrace()
            return false
        }
            return true
    }

    @Transactional
    fun handleTodoMove(userId: Long, moveRequest: TodoMoveRequest) {
        val todo = todoRepository.findByUserIdAndTodoId(userId, moveRequest.todoId)
            ?: throw RuntimeException("Todo not found")

        val targetStatus = todoStatusRepository.findByStatusCode(moveRequest.categoryCode)
        val originalStatus = todo.status
        todo.status = targetStatus
        todoRepository.save(todo)

        // A position of -1 removes the todo from the original category's ordering
        adjustSortIndexes(
            userId, originalStatus, moveRequest.todoId,
            -1,
            moveRequest.activeDashboardId,
        )
        adjustSortIndexes(
            userId, targetStatus, moveRequest.todoId, moveRequest.newSortIndex,
            moveRequest.activeDashboardId
        )
    }

    @Transactional
    fun updateCategoryDisplayOrders(
        userId: Long,
        updateRequests: List<CategorySortUpdateRequest>
    ) {
        val categoryNames = updateRequests.map { it.categoryCode }
        val userPreferences = userPreferenceRepository.findAllByUserIdAndCategoryNameIn(
            userId, categoryNames
        )

        // A count mismatch rejects the whole batch. It occurs when a code has no preference or the
        // same code is requested twice, and it happens before any displayOrder is changed.
        if (userPreferences.size != updateRequests.size) {
            throw IllegalArgumentException("One or more categories not found for the user.")
        }

        updateRequests.forEach { request ->
            val preference = userPreferences.firstOrNull {
                it.categoryName == request.categoryCode
            } ?: throw IllegalArgumentException(
                "Category not found: ${request.categoryCode}"
            )
            preference.displayOrder = request.newDisplayOrder
        }

        // The preferences were updated in memory by the loop, so one saveAll persists every new
        // displayOrder together.
        userPreferenceRepository.saveAll(userPreferences)
    }

    private fun adjustSortIndexes(
        userId: Long,
        status: TodoStatus,
        movedTodoId: Long,
        newPosition: Int,
        dashboardId: Long
    ) {
            val todos = todoRepository.findAllByUserIdAndStatusStatusCode(
                userId, status.statusCode
            ).filter { todo ->
                todo.dashboards.map { it.dashboardId }.contains(dashboardId)
            }.sortedWith(
                TodoSortIndexComparator()
            ).toMutableList()

            if (newPosition != -1) {
                val movedTodo = todos.find { it.todoId == movedTodoId }
                movedTodo?.let { todos.remove(it) }
                movedTodo?.let { todos.add(newPosition - 1, it) }
            } else {
                todos.removeAll(MovedTodoMatcher(movedTodoId))
            }
            todos.forEachIndexed { index, todo ->
                println("Preparing update for todo ${todo.todoId} to sortIndex ${index + 1}")
                todoRepository.updateSortIndex(todo.todoId, index + 1)
            }
            // The same flush and clear as above, so the next pass or caller reads the new indexes
            // from the database.
            todoRepository.flush()
            entityManager.clear()

    }

}
