package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.dtos.dragdrop.CategorySortUpdateRequest
import com.jalrolix.todoapp.dtos.dragdrop.TodoMoveRequest
import com.jalrolix.todoapp.dtos.dragdrop.TodoSortUpdateRequest
import com.jalrolix.todoapp.model.UserPreference
import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.model.todo.TodoStatus
import com.jalrolix.todoapp.repository.TodoRepository
import com.jalrolix.todoapp.repository.TodoStatusRepository
import com.jalrolix.todoapp.repository.UserPreferenceRepository
import com.jalrolix.todoapp.repository.UserSettingsRepository
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DragDropService(
    private val todoRepository: TodoRepository,
    private val userPreferenceRepository: UserPreferenceRepository,
    private val todoStatusRepository: TodoStatusRepository,
    private val userSettingsRepository: UserSettingsRepository
) {



    @Transactional
    fun updateTodoSortIndexes(userId: Long, updateRequest: TodoSortUpdateRequest):Boolean {
//        Fetches all todos for the user and category code, ordered by sortIndex.

        return try {
            val todos = todoRepository.findAllByUserIdAndStatusStatusCode(userId, updateRequest.categoryCode).toMutableList()

            if (todos.isNotEmpty()) {
                if (todos.size > 1) {
                    todos.sortBy { it.sortIndex }
                }
            } else {
                throw RuntimeException("No todos found for user $userId with status ${updateRequest.categoryCode}")
            }
            val movedTodo = todos.find { it.todoId == updateRequest.todoId }
                ?: throw RuntimeException("Todo not found with id: ${updateRequest.todoId}")

            todos.remove(movedTodo)
            todos.add(updateRequest.newSortIndex -1 , movedTodo)

            todos.forEachIndexed { index, todo ->
                todo.sortIndex = index + 1
            }
            todoRepository.saveAll(todos)
            true
        } catch (e: Exception) {
            println("Error updating todo sort indexes: ${e.message}")
            false
        }
    }

    @Transactional
    fun handleTodoMove(userId: Long, moveRequest: TodoMoveRequest) {
        val userSettings = userSettingsRepository.findByUserId(userId) ?: throw RuntimeException("User settings not found")
        val todo = todoRepository.findByUserIdAndTodoId(userId, moveRequest.todoId) ?: throw RuntimeException("Todo not found")
        val targetStatus = todoStatusRepository.findByStatusCode(moveRequest.categoryCode) ?: throw RuntimeException("Status not found")

        val oldStatus = todo.status // Retrieve the original status of the todo
        todo.status = targetStatus // Update the todo's status to the new one

        adjustSortIndexes(userId, oldStatus, moveRequest.todoId, -1) // Adjust old column

            adjustSortIndexes(
                userId,
                targetStatus,
                moveRequest.todoId,
                moveRequest.newSortIndex

            )


        todoRepository.save(todo)
    }

    @Transactional
    fun updateCategoryDisplayOrders(userId: Long, updateRequests: List<CategorySortUpdateRequest>) {
        val categoryNames = updateRequests.map { it.categoryCode }
        val userPreferences = userPreferenceRepository.findAllByUserIdAndCategoryNameIn(userId, categoryNames)

        if (userPreferences.size != updateRequests.size) {
            throw IllegalArgumentException("One or more categories not found for the user.")
        }

        updateRequests.forEach { request ->
            val preference = userPreferences.find { it.categoryName == request.categoryCode}
                ?: throw IllegalArgumentException("Category not found: ${request.categoryCode}")
            preference.displayOrder = request.newDisplayOrder
        }

        userPreferenceRepository.saveAll(userPreferences)
    }

    private fun adjustSortIndexes(userId: Long, status: TodoStatus, movedTodoId: Long, newPosition: Int) {


        val todos = todoRepository.findAllByUserIdAndStatusStatusCode(userId, status.statusCode).sortedBy { it.sortIndex }.toMutableList()
        if (newPosition != -1) {
            val movedTodo = todos.find { it.todoId == movedTodoId }
            movedTodo?.let {
                todos.remove(it)
                todos.add(newPosition - 1, it) // Adjust for 0-based indexing
            }
        } else {
            todos.removeAll { it.todoId == movedTodoId }
        }

        todos.forEachIndexed { index, todo -> todo.sortIndex = index + 1 } // Save the 1-based indexing
        todoRepository.saveAll(todos)
    }
}
