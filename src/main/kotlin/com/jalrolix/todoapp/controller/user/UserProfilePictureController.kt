/*
 * Handles uploading and fetching a user's profile picture. An upload goes ahead only when
 * authHelper's id equals the path userId, and the multipart file is then passed to userService. A
 * fetch has no such check: it looks up the stored picture record, asks googleStorageService for a
 * signed URL for its imageUrl, and returns that URL as text rather than the image bytes.
 */
package com.jalrolix.todoapp.controller.user

import com.jalrolix.todoapp.service.GoogleStorageService
import com.jalrolix.todoapp.service.UserService
import com.jalrolix.todoapp.utilities.AuthenticationHelper
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.server.ResponseStatusException

@RestController
@RequestMapping("/api/profile-pictures")
@CrossOrigin("*")
class UserProfilePictureController(
    private val userService: UserService,
    private val googleStorageService: GoogleStorageService,
    private val authHelper: AuthenticationHelper) {

    @PostMapping("/{userId}")
    fun uploadUserProfilePicture(@PathVariable userId: Long,
                                 @RequestParam("file") file: MultipartFile): ResponseEntity<String> {
        // A mismatch returns 403 with a text body, unlike the empty 403 in the preferences
        // handlers.
        if (authHelper.extractUserId() != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body("Unauthorized access")
        }
        // Success is reported whenever this call returns without throwing; its outcome is not
        // inspected.
        userService.saveOrUpdateUserProfilePicture(userId, file)
        return ResponseEntity.ok("Profile picture uploaded successfully.")
    }

    @GetMapping("/{userId}")
    fun getUserProfilePicture(@PathVariable userId: Long): ResponseEntity<String> {
        val userProfilePicture = userService.getUserProfilePicture(userId)
        // Both a missing record and a null imageUrl end here as 404.
        val imageUrl = userProfilePicture?.imageUrl ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "Image not found")

        // The client must load the image from this signed URL itself.
        val signedUrl = googleStorageService.getSignedUrlForImage(imageUrl)
        return ResponseEntity.ok(signedUrl)
    }
}
