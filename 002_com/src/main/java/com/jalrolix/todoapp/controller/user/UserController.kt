package com.jalrolix.todoapp.controller.user

import com.jalrolix.todoapp.dtos.SignupDTO
import com.jalrolix.todoapp.dtos.UpdatedUserDTO
import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.model.UserSettings
import com.jalrolix.todoapp.repository.UserProfilePictureRepository
import com.jalrolix.todoapp.service.GoogleStorageService
import com.jalrolix.todoapp.service.UserPreferenceService
import com.jalrolix.todoapp.service.UserService
import com.jalrolix.todoapp.utilities.AuthenticationHelper
import jakarta.servlet.http.HttpServletRequest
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

@RestController
@RequestMapping("/api/user")
@CrossOrigin("*")
class UserController(
    private val userService: UserService,
    private val authHelper: AuthenticationHelper,
    private val userProfilePictureRepository: UserProfilePictureRepository,
    private val googleStorageService: GoogleStorageService,
    private val userPreferenceService: UserPreferenceService
) {

    @PostMapping()
    fun signup(@RequestBody userDto : SignupDTO) : ResponseEntity<ApiResponse<Any>> {
        val existingUserByEmail : User? = userService.findByEmail(userDto.email)

        if (existingUserByEmail != null){
            return ResponseEntity.badRequest().body(ApiResponse(false, "Email already registered"))
        }

        val newUser : User = User(
            password = userDto.password,
            email = userDto.email,
            firstName = userDto.firstName,
            lastName = userDto.lastName
            )

        val newSavedUser = userService.saveUser(newUser) ?:
            return ResponseEntity.badRequest()
                .body(ApiResponse(false, "User not saved"))

        // Create and save default user settings
        val defaultUserSettings = UserSettings(userId = newSavedUser.userId)
        userService.saveUserSettings(defaultUserSettings)

        // Create default user preferences
        userPreferenceService.createDefaultUserPreferences(newSavedUser.userId)

        return ResponseEntity.ok(ApiResponse(
            true,
            "Signup Successfull",
            newSavedUser
        ))
    }

    @GetMapping()
    fun getUser(authentication: Authentication): UserResponse {
        val userId = authHelper.extractUserId()
        val user = userService.findUser(userId)
            ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "User not found")

        if (userId != user.userId) {
            throw ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied")
        }
        val userSettings = userService.getUserSettings(userId) ?: UserSettings(userId = userId)

        // Get the user's profile picture
        var profilePicture: String? = null
        
        // Try to fetch user profile picture using UserProfilePictureRepository
        val userProfilePicture = userProfilePictureRepository.findByUserId(userId)
        if (userProfilePicture != null) {
            val imageUrl = userProfilePicture.imageUrl
            if (imageUrl != null) {
                // Get signed URL for the image
                profilePicture = googleStorageService.getSignedUrlForImage(imageUrl)
                
                // If signed URL generation fails, fallback to default
                if (profilePicture == null) {
                    profilePicture = googleStorageService.getDefaultProfilePicture()
                }
            } else {
                profilePicture = googleStorageService.getDefaultProfilePicture()
            }
        } else {
            // If no profile picture is found, use default
            profilePicture = googleStorageService.getDefaultProfilePicture()
        }
        val settings = mapOf(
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
            "isColumnLayout" to userSettings.isColumnLayout
        )

        return UserResponse(
            user.userId,
            user.email,
            user.firstName,
            user.lastName,
            user.createdAt,
            user.updatedAt,
            settings,
            profilePicture
        )
    }

    @DeleteMapping()
    fun deleteUser(authentication: Authentication) : ResponseEntity<ApiResponse<Any>> {
        val requestAttributes = RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes
        val request: HttpServletRequest = requestAttributes.request
        val token = request.getHeader("Authorization")?.substring(7) ?:
        throw ResponseStatusException(HttpStatus.UNAUTHORIZED, "No token found")
        val userId = authHelper.extractUserId()
        val deleted : Boolean = userService.deleteUserByUserId(userId, token)
        if (!deleted){
            return ResponseEntity.badRequest().body(ApiResponse(false, "User not found"))
        } else {
            return ResponseEntity.ok(ApiResponse(
                true,
                "User deleted successfully"
            ))
        }
    }

    @GetMapping("/{userId}")
    fun findByUserId(@PathVariable userId : Long) : UserResponse {
        val authenticatedUserId = authHelper.extractUserId()
        val user = userService.findUser(authenticatedUserId)
        val userId = authenticatedUserId

        if (!(user != null)) {
            throw ResponseStatusException(HttpStatus.NOT_FOUND, "User not found")
        }

        if (userId != user.userId) {
            throw ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied")
        }
        //If userSettings are null create settings
        val userSettings = userService.getUserSettings(userId) ?: UserSettings(userId = userId)
        val response = user.userId.let { id ->
            // Get the user's profile picture
            var profilePicture: String? = null
            
            // Try to fetch user profile picture using UserProfilePictureRepository
            val userProfilePicture = userProfilePictureRepository.findByUserId(id)
            if (userProfilePicture != null) {
                val imageUrl = userProfilePicture.imageUrl
                if (imageUrl != null) {
                    // Get signed URL for the image
                    profilePicture = googleStorageService.getSignedUrlForImage(imageUrl)
                    
                    // If signed URL generation fails, fallback to default
                    if (profilePicture == null) {
                        profilePicture = googleStorageService.getDefaultProfilePicture()
                    }
                } else {
                    profilePicture = googleStorageService.getDefaultProfilePicture()
                }
            } else {
                // If no profile picture is found, use default
                profilePicture = googleStorageService.getDefaultProfilePicture()
            }
            val settings = mapOf(
                "sidebarOpen" to userSettings.sidebarOpen,
                "language" to userSettings.language,
                "sortBacklog" to userSettings.sortBacklog,
                "sortInProgressTasks" to userSettings.sortInProgressTasks,
                "sortCompletedTasks" to userSettings.sortCompletedTasks,
                "sortByUpdatedAt" to (userSettings.sortByUpdatedAt ?: "updatedAt_desc"),
                "sortByCreatedAt" to (userSettings.sortByCreatedAt ?: "createdAt_desc"),
                "sortByTitle" to (userSettings.sortByTitle ?: "title_asc"),
                "sortByPriority" to (userSettings.sortByPriority ?: "priority_asc"),
                "sortByDueDate" to (userSettings.sortByDueDate ?: "dueDate_asc")
            )
            
            UserResponse(
                id,
                user.email,
                user.firstName,
                user.lastName,
                user.createdAt,
                user.updatedAt,
                settings,
                profilePicture
            )
        }
        return response
    }

    @PutMapping("/{userId}")
    fun updateUser(@PathVariable userId : Long,
                   @RequestBody updatedUserParam : UpdatedUserDTO
    ) : ResponseEntity<ApiResponse<Any>> {
        val userIdFromAuth =  authHelper.extractUserId()
        val user = userService.findUser(userId) ?:
            return ResponseEntity.badRequest()
                .body(ApiResponse(false, "User not found"))

        val existingUser : User = user

        if (existingUser.userId != userIdFromAuth) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(ApiResponse(false, "Unauthorized access"))
        }

        existingUser.password = updatedUserParam.password ?: existingUser.password
        existingUser.email = updatedUserParam.email ?: existingUser.email
        existingUser.firstName = updatedUserParam.firstName ?: existingUser.firstName
        existingUser.lastName = updatedUserParam.lastName ?: existingUser.lastName
        existingUser.updatedAt = updatedUserParam.updatedAt ?: existingUser.updatedAt

        val savedUser : User? = userService.updateUser(existingUser)

        return ResponseEntity.ok(ApiResponse(
            true,
            "Todo updated successfully",
            savedUser
        ))

    }
}
