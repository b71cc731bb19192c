package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.UserPreference
import com.jalrolix.todoapp.repository.TodoStatusRepository
import com.jalrolix.todoapp.repository.UserPreferenceRepository
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserPreferenceService(
    private val userPreferenceRepository: UserPreferenceRepository,
    private val todoStatusRepository: TodoStatusRepository // Needed to initialize user preferences
) {

    // Method to create default preferences for a new user
    fun createDefaultUserPreferences(userId: Long) {
        // Status codes not listed here get order 10, so they sort after DELETED at 7.
        val displayOrders = mapOf(
            "CREATED" to 1,
            "IN_PROGRESS" to 2,
            "COMPLETED" to 3,
            "PENDING" to 4,
            "ON_HOLD" to 5,
            "CANCELLED" to 6,
            "DELETED" to 7
        )
        // Only these three start visible; PENDING, ON_HOLD, CANCELLED, DELETED and any unlisted
        // status start hidden.
        val visibleStatuses = setOf("CREATED", "IN_PROGRESS", "COMPLETED")

        // One preference is built per row of the status table, so a status added there appears in
        // the defaults of every user seeded afterwards.
        val userPreferences = todoStatusRepository.findAll().map { status ->
            UserPreference(
                userId = userId,
                categoryName = status.statusCode,
                visible = visibleStatuses.contains(status.statusCode),
                displayOrder = displayOrders[status.statusCode] ?: 10
            )
        }

        userPreferenceRepository.saveAll(userPreferences)
    }

    // Method to get user preferences by userId
    fun getUserPreferences(userId: Long): List<UserPreference> {
        return userPreferenceRepository.findByUserId(userId)
    }

    @Transactional
    fun saveUserPreference(userPreference: UserPreference): UserPreference {
        // save inserts a new entity or merges an existing one, and answers the managed instance,
        // which callers should use from then on.
        return userPreferenceRepository.save(userPreference)
    }

    // Method to update user preferences
    fun updateUserPreferences(userId: Long, preferences: List<UserPreference>) {
        // The old rows are deleted first and then the given list is saved, so categories missing
        // from the list are gone afterwards. userId only picks what to delete; the saved rows keep
        // their own userId.
        val existingPreferences = userPreferenceRepository.findByUserId(userId)
        userPreferenceRepository.deleteAll(existingPreferences)
        userPreferenceRepository.saveAll(preferences)
    }

    // Method to create user preferences
    fun createUserPreferences(userId: Long, defaultPreferences: List<UserPreference>) {
        // Save the preferences to the repository
        userPreferenceRepository.saveAll(defaultPreferences)
    }
}
