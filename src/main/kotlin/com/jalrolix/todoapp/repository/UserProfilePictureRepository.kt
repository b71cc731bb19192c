/*
 * Finds and removes profile-picture rows by user id with derived queries. findByUserId gives null
 * when the user has none, and deleteByUserId answers the number of rows removed.
 */
package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.UserProfilePicture
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserProfilePictureRepository : JpaRepository<UserProfilePicture, Long> {
    fun findByUserId(userId: Long): UserProfilePicture?
    fun deleteByUserId(userId: Long): Int
    fun deleteUserProfilePictureByUserId(userId: Long): Boolean
}
