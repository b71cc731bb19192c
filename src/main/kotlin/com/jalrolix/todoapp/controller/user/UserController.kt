/*
 * Serves the REST endpoints under /api/user for signing up, reading, updating and deleting an
 * account. Signup links several services in a fixed order: it saves the user, creates a default
 * dashboard, creates settings that point at that dashboard, creates default preferences and then
 * sends a welcome email. The read endpoints resolve the caller through the authentication helper,
 * load the user and their settings, and flatten the settings into a map with default sort values.
 * The profile picture becomes a signed storage URL, or the default picture when any step along the
 * way yields null.
 */
package com.jalrolix.todoapp.controller.user

import com.jalrolix.todoapp.dtos.SignupDTO
import com.jalrolix.todoapp.dtos.UpdatedUserDTO
import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.model.UserSettings
import com.jalrolix.todoapp.repository.UserProfilePictureRepository
import com.jalrolix.todoapp.service.DashboardService
import com.jalrolix.todoapp.service.EmailService
import com.jalrolix.todoapp.service.GoogleStorageService
import com.jalrolix.todoapp.service.UserPreferenceService
import com.jalrolix.todoapp.service.UserService
import com.jalrolix.todoapp.utilities.AuthenticationHelper
import com.jalrolix.todoapp.utilities.DEFAULT_USER_DASHBOARD_NAME
import com.jalrolix.todoapp.utilities.encodePassword

import java.time.LocalDateTime

import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.Authentication
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import org.springframework.web.server.ResponseStatusException

/**
 * Each endpoint works through the injected services and the picture repository and keeps no state
 * between requests beyond these references.
 */
@RestController
@RequestMapping("/api/user")
@CrossOrigin("*")
class UserController(
    private val userService: UserService,
    private val authHelper: AuthenticationHelper,
    private val userProfilePictureRepository: UserProfilePictureRepository,
    private val googleStorageService: GoogleStorageService,
    private val userPreferenceService: UserPreferenceService,
    private val dashboardService: DashboardService,
    private val emailService: EmailService
) {
    /**
     * The logger is named after the runtime class, and only deleteUser writes to it.
     */
    private val logger = LoggerFactory.getLogger(javaClass)

    @PostMapping
    fun signup(@RequestBody userDto: SignupDTO): ResponseEntity<ApiResponse<Any>> {
        // An existing account with the same email stops signup before anything is written.
        val user = userService.findByEmail(userDto.email)
        if (user != null) {
            return ResponseEntity.badRequest().body(ApiResponse(false, "Email already registered"))
        }
        // The password from the DTO is passed to the User constructor exactly as received.
        val newUser =
            User(password = userDto.password, email = userDto.email, firstName = userDto.firstName, lastName = userDto.lastName)

        // A null result means nothing was saved, so the follow-up records are only created in the
        // non-null branch.
        val newSavedUser = userService.saveUser(newUser)
        if (newSavedUser != null) {
            // The dashboard has to be created before the settings, because the settings store its
            // generated dashboardId as the active dashboard.
            val defaultDashboard = dashboardService.createDashboard(newSavedUser.userId, DEFAULT_USER_DASHBOARD_NAME, true)
            // Create default UserSettings for the newly registered user
            val defaultUserSettings = UserSettings(
                userId = newSavedUser.userId,
                language = "en",
                activeDashboardId = defaultDashboard.dashboardId
            )
            userService.saveUserSettings(defaultUserSettings)
            userPreferenceService.createDefaultUserPreferences(userId = newSavedUser.userId)
            // The welcome email goes out only after the user, dashboard, settings and preferences
            // have all been saved.
            emailService.sendWelcomeUserEmail(newSavedUser)
            val successMessage = "Signup Successfull"
            // The response body carries the saved user entity as returned by the service.
            return ResponseEntity.ok(ApiResponse(true, successMessage, newSavedUser))
        } else {
            return ResponseEntity.badRequest().body(ApiResponse(false, "User not saved"))
        }
    }

    @GetMapping
    fun getUser(authentication: Authentication): UserResponse {
        val userId = authHelper.extractUserId()
        // A missing user becomes a 404 before the settings or picture are looked up.
        val userDetails = userService.findUser(userId) ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "User not found")
        if (userId != userDetails.userId) {
            throw ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied")
        }
        // The settings are read without a null check, so this relies on getUserSettings always
        // returning a value.
        val userSettings = userService.getUserSettings(userId)

        // The default picture is used in three cases: there is no picture row, the row's imageUrl
        // is null, or signing the URL returns null. Only a non-null signed URL replaces it.
        val profilePicture = userProfilePictureRepository.findByUserId(userId)?.let { userProfilePicture ->
            userProfilePicture.imageUrl?.let { imageUrl ->
                googleStorageService.getSignedUrlForImage(imageUrl) ?: googleStorageService.getDefaultProfilePicture()
            } ?: googleStorageService.getDefaultProfilePicture()
        } ?: googleStorageService.getDefaultProfilePicture()

        // The createdAt and updatedAt values are copied from the stored user, not computed here.
        return UserResponse(
            userId = userDetails.userId,
            email = userDetails.email,
            firstName = userDetails.firstName,
            lastName = userDetails.lastName,
            createdAt = userDetails.createdAt,
            updatedAt = userDetails.updatedAt,
            userSettings = mapOf(
                "sidebarOpen" to userSettings.sidebarOpen,
                "language" to userSettings.language,
                "sortBacklog" to userSettings.sortBacklog,
                "sortInProgressTasks" to userSettings.sortInProgressTasks,
                "sortCompletedTasks" to userSettings.sortCompletedTasks,
                "sortByUpdatedAt" to (userSettings.sortByUpdatedAt ?: "updatedAt_desc"),
                "sortByCreatedAt" to (userSettings.sortByCreatedAt ?: "createdAt_desc"),
                "sortByTitle" to (userSettings.sortByTitle ?: "title_asc"),
                "sortByPriority" to (userSettings.sortByPriority ?: "priority_asc"),
                "sortByDueDate" to (userSettings.sortByDueDate ?: "dueDate_asc"),
                "sortManual" to userSettings.sortManual,
                "isColumnLayout" to userSettings.isColumnLayout,
                "timeZone" to userSettings.timeZone,
                "isDashboardTabActive" to userSettings.isDashboardTabActive,
                "activeDashboardId" to (userSettings.activeDashboardId ?: false),
                "limitTasks" to userSettings.limitTasks
            ),
            profilePicture = profilePicture
        )
    }

    /**
     * The target account is always the authenticated caller, and the raw token is passed along to
     * the service's delete call.
     */
    @DeleteMapping
    fun deleteUser(authentication: Authentication): ResponseEntity<ApiResponse<Any>> {
        logger.info("Received request to delete user")
        val request =
            (RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes).request
        // This drops the first seven characters, the length of a "Bearer " prefix, and keeps the
        // rest as the token. If the header is absent the value is null, which leads to the 401
        // below.
        val token = request.getHeader("Authorization")?.substring(7)

        if (token != null) {
            val userId = authHelper.extractUserId()
            logger.info("Extracted user ID: $userId")
            // The user is fetched before deletion so that the goodbye email can still be addressed
            // once the record is gone.
            val deletedUser = userService.findUser(userId)
            // Not finding the user here only logs a warning, and the delete is still attempted.
            if(deletedUser == null){
                logger.warn("User with ID: $userId not found")
            }
            val isDeleted = userService.deleteUserByUserId(userId, token)

            // The 400 "User not found" response depends only on the delete result, not on the
            // lookup above.
            if (!isDeleted) {
                logger.warn("Failed to delete user with ID: $userId, returning 'User not found' response")
                return ResponseEntity.badRequest().body(ApiResponse(false, "User not found"))
            }
            // The email is sent only when the earlier lookup found the user and the delete
            // succeeded.
            deletedUser?.let{user ->
                logger.info("Sending deleted account email for user with ID: $userId")
                emailService.sendDeletedAccountEmail(user)
            }
            val successMessage = "User deleted successfully"
            logger.info("User with ID: $userId deleted successfully, returning success response")
            return ResponseEntity.ok(ApiResponse(true, successMessage))
        } else {
            logger.warn("Authorization header missing or token not found")
            // The 401 is raised as an exception, so the client receives Spring's error body and
            // not an ApiResponse.
            throw ResponseStatusException(HttpStatus.UNAUTHORIZED, "No token found")
        }
    }

    @GetMapping("/{userId}")
    fun findByUserId(
        @PathVariable userId: Long
    ): UserResponse {
        // The authenticated user's id is used, not the one from the path
        val userId = authHelper.extractUserId()
        // This lookup and everything after it mirror getUser, so the two response shapes have to
        // be kept in step by hand.
        val userDetails = userService.findUser(userId) ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "User not found")
        if (userId != userDetails.userId) {
            throw ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied")
        }
        // Defaults in the map below work like this: a null sortByTitle is sent as "title_asc", and
        // a null activeDashboardId is sent as the boolean false, not as null.
        val userSettings = userService.getUserSettings(userId)

        val profilePicture = userProfilePictureRepository.findByUserId(userId)?.let { userProfilePicture ->
            userProfilePicture.imageUrl?.let { imageUrl ->
                googleStorageService.getSignedUrlForImage(imageUrl) ?: googleStorageService.getDefaultProfilePicture()
            } ?: googleStorageService.getDefaultProfilePicture()
        } ?: googleStorageService.getDefaultProfilePicture()
        return UserResponse(
            userId = userDetails.userId,
            email = userDetails.email,
            firstName = userDetails.firstName,
            lastName = userDetails.lastName,
            createdAt = userDetails.createdAt,
            updatedAt = userDetails.updatedAt,
            userSettings = mapOf(
                "sidebarOpen" to userSettings.sidebarOpen,
                "language" to userSettings.language,
                "sortBacklog" to userSettings.sortBacklog,
                "sortInProgressTasks" to userSettings.sortInProgressTasks,
                "sortCompletedTasks" to userSettings.sortCompletedTasks,
                "sortByUpdatedAt" to (userSettings.sortByUpdatedAt ?: "updatedAt_desc"),
                "sortByCreatedAt" to (userSettings.sortByCreatedAt ?: "createdAt_desc"),
                "sortByTitle" to (userSettings.sortByTitle ?: "title_asc"),
                "sortByPriority" to (userSettings.sortByPriority ?: "priority_asc"),
                "sortByDueDate" to (userSettings.sortByDueDate ?: "dueDate_asc"),
                "sortManual" to userSettings.sortManual,
                "isColumnLayout" to userSettings.isColumnLayout,
                "timeZone" to userSettings.timeZone,
                "isDashboardTabActive" to userSettings.isDashboardTabActive,
                "activeDashboardId" to (userSettings.activeDashboardId ?: false),
                "limitTasks" to userSettings.limitTasks

            ),
            profilePicture = profilePicture
        )
    }

    /**
     * Unlike the GET by id, this endpoint does use the path userId, and it accepts the change only
     * when that user matches the authenticated caller.
     */
    @PutMapping("/{userId}")
    fun updateUser(
        @PathVariable userId: Long,
        @RequestBody updatedUserParam: UpdatedUserDTO
    ): ResponseEntity<ApiResponse<Any>> {
        val userIdFromAuth = authHelper.extractUserId()
        // An unknown id gets a 400 here, not a 404.
        val existingUser: User = userService.findUser(userId)
            ?: return ResponseEntity.badRequest().body(ApiResponse(false, "User not found"))
        if (existingUser.userId != userIdFromAuth) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(ApiResponse(false, "Unauthorized access"))
        }

        // A null email in the body skips the uniqueness lookup. An address that already belongs to
        // the same user passes, because the ids match.
        val userWithEmail = updatedUserParam.email?.let { userService.findByEmail(it) }
        if (userWithEmail != null && userWithEmail.userId != userId) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(ApiResponse(false, "Email already in use"))
        }
        // apply changes existingUser in place and returns that same instance, so updatedUser and
        // existingUser are one object.
        val updatedUser = existingUser.apply {
            // Each null field in the DTO keeps its stored value. A new password is encoded here
            // before it is saved.
            password = updatedUserParam.password?.let { encodePassword(it) } ?: password
            email = updatedUserParam.email ?: email
            firstName = updatedUserParam.firstName ?: firstName
            lastName = updatedUserParam.lastName ?: lastName
            // updatedAt is set on every successful call, even when the body changes no field.
            updatedAt = LocalDateTime.now()
        }
        val savedUser = userService.updateUser(updatedUser)
        // If updateUser returns null, the response is still 200 with the success message, and its
        // data is null.
        val userResponseDTO = savedUser?.let {
            UserResponseDTO(it.userId, it.email, it.firstName, it.lastName, it.updatedAt)
        }
        return ResponseEntity.ok(ApiResponse(true, "User updated successfully", userResponseDTO))
    }
}
