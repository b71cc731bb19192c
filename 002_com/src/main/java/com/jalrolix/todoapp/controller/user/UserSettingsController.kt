package com.jalrolix.todoapp.controller.user

import com.fasterxml.jackson.databind.ObjectMapper
import com.jalrolix.todoapp.model.UserSettings
import com.jalrolix.todoapp.service.UserService
import com.jalrolix.todoapp.utilities.AuthenticationHelper
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PatchMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import unnamed.UserSettingsDTO

@RestController
@RequestMapping("/api/user/settings")
@CrossOrigin("*")
class UserSettingsController(
    private val userService: UserService,
    private val authenticationHelper: AuthenticationHelper
) {

    private val validSettingsKeys = setOf(
        "sidebarOpen",
        "language",
        "sortBacklog",
        "sortInProgressTasks",
        "sortCompletedTasks",
        "sortByUpdatedAt",
        "sortByCreatedAt",
        "sortByTitle",
        "sortByPriority",
        "sortByDueDate",
        "sortManual",
        "isColumnLayout"
    )

    @GetMapping("/{userId}")
    fun getSettings(
        @PathVariable userId: Long
    ): ResponseEntity<UserSettingsDTO> {
        val authHeaderUserId = authenticationHelper.extractUserId()
        if (authHeaderUserId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }

        val settings = userService.getUserSettings(userId)

        return if (settings != null) {

            val settingsDto = UserSettingsDTO(
                sidebarOpen = settings.sidebarOpen,
                sortBacklog = settings.sortBacklog,
                sortInProgressTasks = settings.sortInProgressTasks,
                sortCompletedTasks = settings.sortCompletedTasks,
                sortByUpdatedAt = settings.sortByUpdatedAt,
                sortByCreatedAt = settings.sortByCreatedAt,
                sortByTitle = settings.sortByTitle,
                sortByPriority = settings.sortByPriority,
                sortByDueDate = settings.sortByDueDate,
                language = settings.language,
                sortManual = settings.sortManual,
                isColumnLayout = settings.isColumnLayout
            )
            ResponseEntity.ok(settingsDto)
        } else {
            ResponseEntity.notFound().build()
        }
    }

    @PatchMapping("/{userId}")
    fun updateSettings(
        @PathVariable userId: Long,
        @RequestBody settingsJson: String
    ): ResponseEntity<ApiResponse<Any>> {
        val authHeaderUserId = authenticationHelper.extractUserId()
        if (authHeaderUserId != userId) {
            return ResponseEntity.badRequest().body(ApiResponse(false, "Unauthorized"))
        }

        val settingsMap = ObjectMapper().readValue(settingsJson, Map::class.java) as Map<String, Any>

        if (!settingsMap.keys.all { it in validSettingsKeys }) {
            return ResponseEntity.badRequest().body(
                ApiResponse(false, "Invalid settings key provided", validSettingsKeys)
            )
        }

        val settingsDto = ObjectMapper().readValue(settingsJson, UserSettingsDTO::class.java)


        val settings = userService.getUserSettings(userId) ?: UserSettings(userId = userId)


        settingsDto.sidebarOpen?.let { settings.sidebarOpen = it }
        settingsDto.language?.let { settings.language = it }
        settingsDto.sortBacklog?.let { settings.sortBacklog = it }
        settingsDto.sortInProgressTasks?.let { settings.sortInProgressTasks = it }
        settingsDto.sortCompletedTasks?.let { settings.sortCompletedTasks = it }
        settingsDto.sortByUpdatedAt?.let { settings.sortByUpdatedAt = it }
        settingsDto.sortByCreatedAt?.let { settings.sortByCreatedAt = it }
        settingsDto.sortByTitle?.let { settings.sortByTitle = it }
        settingsDto.sortByPriority?.let { settings.sortByPriority = it }
        settingsDto.sortByDueDate?.let { settings.sortByDueDate = it }
        settingsDto.sortManual?.let { settings.sortManual = it }
        settingsDto.isColumnLayout?.let { settings.isColumnLayout = it }

        val updatedSettings = userService.saveUserSettings(settings)

        return ResponseEntity.ok(ApiResponse(true, "Settings updated successfully", updatedSettings))
    }
}
