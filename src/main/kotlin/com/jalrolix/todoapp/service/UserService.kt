/*
 * Handles user accounts. It registers a user only when the e-mail is free and stores the password
 * as a BCrypt hash. It stamps updatedAt in the time zone from the user's settings. It removes
 * every piece of an account in a set order inside one transaction. Profile pictures are first
 * uploaded to Google Cloud Storage, and the returned URL is saved. Two methods are named
 * deleteUserByUserId: the one with a token removes the whole account, the one without removes only
 * the profile picture.
 */
package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.model.UserProfilePicture
import com.jalrolix.todoapp.model.UserSettings
import com.jalrolix.todoapp.repository.DashboardRepository
import com.jalrolix.todoapp.repository.RefreshTokenRepository
import com.jalrolix.todoapp.repository.UserPreferenceRepository
import com.jalrolix.todoapp.repository.UserProfilePictureRepository
import com.jalrolix.todoapp.repository.UserRepository
import com.jalrolix.todoapp.repository.UserSettingsRepository
import com.jalrolix.todoapp.utilities.convertToUserTimeZone
import org.slf4j.LoggerFactory
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile
import java.time.LocalDateTime
import java.time.ZoneId

@Service
class UserService(
    private val userRepository: UserRepository,
    private val refreshTokenRepository: RefreshTokenRepository,
    private val userProfilePictureRepository: UserProfilePictureRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val googleStorageService: GoogleStorageService,
    private val todoService: TodoService,
    private val userSettingsService: UserSettingsService,
    private val dashboardRepository: DashboardRepository,
    private val userPreferenceRepository: UserPreferenceRepository
) {

    fun findAllUsers(): List<User> {
        return userRepository.findAll()
    }

    fun findUser(userId: Long): User? {
        return userRepository.findByUserId(userId)
    }

    fun encodePassword(rawPassword: String): String {
        // Each call builds an encoder with default settings. Each hash carries its own salt, so
        // the same password gives a different string each time; hashes begin with "$2a$".
        return BCryptPasswordEncoder().encode(rawPassword).toString()
    }

    /**
     * Answers the saved user with its password hashed, or null when the e-mail is already
     * registered.
     */
    fun saveUser(user: User): User? {
        // Find user by email
        val found = userRepository.findByEmail(user.email)

        // If user is not found, proceed to save
        return if (found == null) {
            // user.password must still be raw at this point. A second encode would hash the hash,
            // and sign-in with the real password would then fail.
            val hashedPassword = encodePassword(user.password)
            user.password = hashedPassword
            userRepository.save(user)
            // Answers the argument itself. For a new entity, save persists this very instance, so
            // it carries the generated userId.
            user
        } else {
            // Return null if the user already exists
            null
        }
    }

    @Transactional
    fun updateUser(updatedUser: User): User? {
        val existingUser = userRepository.findByUserId(updatedUser.userId)
        val userSettings = userSettingsService.getUserSettings(updatedUser.userId)
        // ZoneId.of throws if the stored time zone text is not a valid zone id.
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        return if (existingUser != null) {
            // Carry over the existing updatedAt, converted to the user's time zone
            updatedUser.updatedAt = convertToUserTimeZone(existingUser.updatedAt, userTimeZone)
            // save merges updatedUser by its userId, so every column takes the value held in
            // updatedUser. The password is written as given, with no call to encodePassword here.
            userRepository.save(updatedUser)
        } else {
            null
        }
    }

    @Transactional
    fun deleteUserByUserId(userId: Long, token: String): Boolean {
        val logger = LoggerFactory.getLogger(this::class.java)
        val userExists = userRepository.findByUserId(userId)

        if (userExists != null) {
            try {
                logger.info("Starting deletion process for user with ID: $userId")

                logger.info("Deleting todos and files for user with ID: $userId")
                todoService.deleteAllTodosAndFilesForUser(userId)
                logger.info("Todos and files deleted successfully for user with ID: $userId")

                logger.info("Deleting user files from Google Storage for user with ID: $userId")
                googleStorageService.deleteUserFiles(userId)
                logger.info("User files deleted from Google Storage for user with ID: $userId")

                logger.info("Deleting user profile picture for user with ID: $userId")
                userProfilePictureRepository.deleteByUserId(userId)
                logger.info("User profile picture deleted for user with ID: $userId")

                logger.info("Deleting user settings for user with ID: $userId")
                userSettingsRepository.deleteByUserId(userId)
                logger.info("User settings deleted for user with ID: $userId")

                // Deleting user preferences
                logger.info("Deleting user preferences for user with ID: $userId")
                userPreferenceRepository.deleteByUserId(userId)
                logger.info("User preferences deleted for user with ID: $userId")

                logger.info("Deleting dashboard entries for user with ID: $userId")
                dashboardRepository.deleteAllByUserId(userId)
                logger.info("Dashboard entries deleted for user with ID: $userId")

                logger.info("Deleting user with ID: $userId")
                userRepository.deleteById(userId)
                logger.info("User with ID: $userId deleted successfully")

                logger.info("Deleting refresh token for user with ID: $userId")
                // Only the token passed in is removed, and the result is only logged.
                val refreshTokenDeleted = refreshTokenRepository.deleteRefreshToken(token)
                logger.info("Refresh token deletion result for user with ID: $userId: $refreshTokenDeleted")

                logger.info("Deletion process completed successfully for user with ID: $userId")

                // The user is deleted whether or not the bearer token was also a stored refresh token
                return true

            } catch (e: Exception) {
                logger.error("Failed to delete user with ID: $userId: ${e.message}", e)
                // Throwing a RuntimeException marks the @Transactional method for rollback.
                throw RuntimeException("Failed to delete user: ${e.message}", e)
            }
        } else {
            // Answers false only when no user has this id; nothing is deleted.
            logger.warn("User with ID: $userId not found, deletion aborted")
        }
        // If the user doesn't exist, return false
        return false
    }

    fun findByEmail(email: String): User? {
        return userRepository.findByEmail(email)
    }

    @Transactional
    fun saveOrUpdateUserProfilePicture(userId: Long, file: MultipartFile) {
        // Upload the file to Google Cloud Storage and get the image URL
        val imageUrl = googleStorageService.uploadFile(userId, file)

        // Save or update the image URL in the user_profile_picture table
        val existingProfilePicture = userProfilePictureRepository.findByUserId(userId)
        // Reuses the stored row when there is one, so each user keeps a single picture row.
        val userProfilePicture = existingProfilePicture ?: UserProfilePicture(userId = userId, imageUrl = imageUrl)
        // This line is needed for an existing row. For a new row it repeats the value given in the
        // constructor.
        userProfilePicture.imageUrl = imageUrl
        userProfilePictureRepository.save(userProfilePicture)
        // A call within the same class skips Spring's proxy, so this runs inside the current
        // transaction, not its own.
        updateUserUpdatedAtNow(userId)
    }

    @Transactional
    fun updateUserUpdatedAtNow(userId: Long) {
        val user = userRepository.findByUserId(userId)
        // The settings are loaded even when no user is found.
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        if (user != null) {
            // The server's current time is passed through convertToUserTimeZone for the user's
            // zone before it is stored.
            user.updatedAt = convertToUserTimeZone(LocalDateTime.now(), userTimeZone)
            userRepository.save(user)
        }
    }

    fun getUserProfilePicture(userId: Long): UserProfilePicture? {
        return userProfilePictureRepository.findByUserId(userId)
    }

    fun getUserSettings(userId: Long): UserSettings {
        // Settings rows are keyed by userId. orElse(null) answers null when the user has none.
        return userSettingsRepository.findById(userId).orElse(null)
    }

    fun saveUserSettings(userSettings: UserSettings): UserSettings {
        return userSettingsRepository.save(userSettings)
    }

    /**
     * Removes only the profile picture. Answers true when at least one row went; a user without a
     * picture gives false.
     */
    fun deleteUserByUserId(userId: Long): Boolean {
        // Delete the user profile picture and capture the number of deleted rows
        val deletedRows = userProfilePictureRepository.deleteByUserId(userId)

        // If deletedRows > 0, the deletion was successful
        return deletedRows > 0
    }
}
