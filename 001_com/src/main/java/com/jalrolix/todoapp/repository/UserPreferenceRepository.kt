package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.UserPreference
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserPreferenceRepository : JpaRepository<UserPreference?, Long?> {
    fun findByUserId(userId: Long): MutableList<UserPreference?>
    fun findAllByCategoryNameIn(categoryNames: MutableList<String>): MutableList<UserPreference?>
    fun findAllByUserIdAndCategoryNameIn(userId: Long, categoryNames: MutableList<String>): MutableList<UserPreference?>
    fun deleteByUserId(userId: Long)
}
