/*
 * Spring Data JPA repository for password reset tokens: it finds one by token string or by owning
 * user, returning null when none matches, and deletes every token whose expiryDate is strictly
 * before a given instant.
 */
package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.PasswordResetToken
import com.jalrolix.todoapp.model.User
import java.time.Instant
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface PasswordResetTokenRepository : JpaRepository<PasswordResetToken, Long> {
    fun findByToken(token: String) : PasswordResetToken?
    fun findByUser(user: User): PasswordResetToken?
    fun deleteAllByExpiryDateBefore(expiryDate: Instant)
}
