/*
 * Spring Data JPA repository for users: lookups by email or userId return null when absent, and
 * deletion goes by userId.
 */
package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.User
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserRepository : JpaRepository<User, Long> {
    fun findByEmail(email: String): User?
    fun save(user: User): User
    fun findByUserId(userId: Long): User?
    fun deleteUserByUserId(userId: Long)
}
