/*
 * Maps a user's profile picture URL, keyed by the user id itself rather than a generated key; the
 * URL may be null.
 */
package com.jalrolix.todoapp.model

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity
@Table(name = "user_profile_pictures")
class UserProfilePicture(
    @Id
    @Column(name = "user_id")
    val userId: Long,
    @Column(name = "image_url")
    var imageUrl: String?
)
