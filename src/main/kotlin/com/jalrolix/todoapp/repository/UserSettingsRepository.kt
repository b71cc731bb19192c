/*
 * Reads and deletes a user's UserSettings rows by user id. findByUserId answers a list, which is
 * empty when the user has none.
 */
package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.UserSettings
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserSettingsRepository : JpaRepository<UserSettings, Long> {
    fun findByUserId(userId: Long): MutableList<UserSettings>
    fun deleteByUserId(userId: Long)
}
