package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.dtos.TodoDTO
import com.jalrolix.todoapp.model.UserSettings
import com.jalrolix.todoapp.repository.UserSettingsRepository
import jakarta.transaction.Transactional
import org.springframework.stereotype.Service

@Service
class UserSettingsService(
    private val userSettingsRepository: UserSettingsRepository
) {

    fun getUserSettings(userId: Long): UserSettings {
        // Settings are fetched by the user id itself, and a missing row raises a plain Exception
        // rather than returning null.
        return userSettingsRepository.findById(userId).orElseThrow { Exception("User settings not found for user $userId") }
    }

    fun getSortPreferenceForStatus(userSettings: UserSettings, statusCode: String): String? {
        // Four statuses share sortByUpdatedAt; e.g. "ON_HOLD" returns that field, while an
        // unlisted code such as "ARCHIVED" falls back to "updatedAt_desc".
        return when (statusCode) {
            "DELETED" -> userSettings.sortByUpdatedAt
            "CANCELLED" -> userSettings.sortByUpdatedAt
            "UPCOMING_DEADLINES" -> userSettings.sortByDueDate
            "IN_PROGRESS" -> userSettings.sortInProgressTasks
            "ON_HOLD" -> userSettings.sortByUpdatedAt
            "PENDING" -> userSettings.sortByUpdatedAt
            "COMPLETED" -> userSettings.sortCompletedTasks
            "CREATED" -> userSettings.sortBacklog
            else -> "updatedAt_desc"
        }
    }

    fun sortTodos(todos: List<TodoDTO>, sortPreference: String?): List<TodoDTO> {
        // Each branch builds a new stable-sorted list, so ties keep input order; priority holds
        // the display-name string from the DTO mapping, so it orders alphabetically, with nulls
        // last both ways. A null or unknown preference returns the input untouched.
        return when (sortPreference) {
            "dueDate_asc" -> todos.sortedBy { it.dueDate }
            "dueDate_desc" -> todos.sortedByDescending { it.dueDate }
            "priority_asc" -> todos.sortedWith(compareBy(nullsLast()) { it.priority })
            "priority_desc" -> todos.sortedWith(nullsLast(compareByDescending<TodoDTO> { it.priority }))
            "title_asc" -> todos.sortedBy { it.title }
            "title_desc" -> todos.sortedByDescending { it.title }
            "updatedAt_asc" -> todos.sortedBy { it.updatedAt }
            "updatedAt_desc" -> todos.sortedByDescending { it.updatedAt }
            "createdAt_asc" -> todos.sortedBy { it.createdAt }
            "createdAt_desc" -> todos.sortedByDescending { it.createdAt }
            else -> todos
        }
    }

    @Transactional
    fun saveUserSettings(userSettings: UserSettings): UserSettings {
        // The returned entity, not the argument, reflects what the repository persisted.
        return userSettingsRepository.save(userSettings)
    }
}
