/*
 * Spring Data lookups and deletes over the per-user category preferences.
 */
package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.UserPreference
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserPreferenceRepository : JpaRepository<UserPreference, Long> {
    fun findByUserId(userId: Long): List<UserPreference>
    /**
     * Has no user filter, so it matches those categories for every user.
     */
    fun findAllByCategoryNameIn(categoryNames: List<String>): List<UserPreference>
    fun findAllByUserIdAndCategoryNameIn(userId: Long, categoryNames: List<String>): List<UserPreference>
    /**
     * A derived delete: it needs the caller's transaction, as in the account deletion.
     */
    fun deleteByUserId(userId: Long)
}
