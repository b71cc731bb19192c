/*
 * Serves reading and partial updating of one user's settings under /api/user/settings/{userId}.
 * Both handlers first compare the path id with authenticationHelper.extractUserId() and refuse any
 * mismatch with 403. GET copies the stored settings from userService into a UserSettingsDTO. PATCH
 * parses the raw body twice, first to reject unknown keys and then to overwrite the loaded
 * settings with the values that were sent, before saving and touching the user's updated-at time.
 */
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
import UserSettingsDTO

@CrossOrigin("*")
@RestController
@RequestMapping("/api/user/settings")
class UserSettingsController(
    private val userService: UserService,
    private val authenticationHelper: AuthenticationHelper
) {

    /**
     * Returns the stored settings only when the extracted id equals the path id; any other caller
     * gets a 403 with an empty body.
     */
    @GetMapping("/{userId}")
    fun getSettings(@PathVariable userId: Long): ResponseEntity<UserSettingsDTO> {
        val authHeaderUserId = authenticationHelper.extractUserId()

        if (authHeaderUserId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }

        val userSettings = userService.getUserSettings(userId)
        // Copies the entity field by field, so a setting added to UserSettings reaches clients
        // only once it is listed here as well as in validSettingsKeys and in the patch block
        // below.
        val settingsDto = UserSettingsDTO(
            sidebarOpen = userSettings.sidebarOpen,
            sortBacklog = userSettings.sortBacklog,
            sortInProgressTasks = userSettings.sortInProgressTasks,
            sortCompletedTasks = userSettings.sortCompletedTasks,
            sortByUpdatedAt = userSettings.sortByUpdatedAt,
            sortByCreatedAt = userSettings.sortByCreatedAt,
            sortByTitle = userSettings.sortByTitle,
            sortByPriority = userSettings.sortByPriority,
            sortByDueDate = userSettings.sortByDueDate,
            language = userSettings.language,
            sortManual = userSettings.sortManual,
            isColumnLayout = userSettings.isColumnLayout,
            timeZone = userSettings.timeZone,
            isDashboardTabActive = userSettings.isDashboardTabActive,
            sortNewTodosAtTop = userSettings.sortNewTodosAtTop,
            activeDashboardId = userSettings.activeDashboardId,
            limitTasks = userSettings.limitTasks
        )

        return ResponseEntity.ok(settingsDto)
    }

    /**
     * Lists the 17 JSON keys a PATCH body may contain, one for each of the 17 assignments below;
     * the set is also returned in the 400 body so clients can see which keys are accepted.
     */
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
        "isColumnLayout",
        "timeZone",
        "isDashboardTabActive",
        "sortNewTodosAtTop",
        "activeDashboardId",
        "limitTasks"
    )

    /**
     * Takes the body as raw text instead of a bound DTO, so the keys actually sent can be checked
     * before Jackson maps them.
     */
    @PatchMapping("/{userId}")
    fun updateSettings(
        @PathVariable userId: Long,
        @RequestBody settingsJson: String
    ): ResponseEntity<ApiResponse<Any>> {
        val authHeaderUserId = authenticationHelper.extractUserId()

        // The id check runs before any parsing, so a request for another user's id gets a 403 even
        // when its body is malformed.
        if (authHeaderUserId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(
                    ApiResponse(
                        success = false,
                        message = "Unauthorized"
                    )
                )
        }

        // Deserialize the JSON into a map to check which keys were provided
        val settingsMap = ObjectMapper().readValue(settingsJson, Map::class.java) as Map<String, Any>

        // Check if all keys exist in the valid settings keys
        val allKeysValid = settingsMap.keys.all { it in validSettingsKeys }

        // Example: {"sidebarOpen":true,"theme":"dark"} fails because theme is not in the set, so
        // nothing is loaded or saved; an empty object {} passes, since all() over no keys is true.
        if (!allKeysValid) {
            return ResponseEntity.badRequest().body(
                ApiResponse(
                    message = "Invalid settings key provided",
                    data = validSettingsKeys,
                    success = false
                )
            )
        }

        // Parses the same text again, this time as a UserSettingsDTO; any key absent from the body
        // stays null there.
        val settingsDto = ObjectMapper().readValue(settingsJson, UserSettingsDTO::class.java)

        val userSettings = userService.getUserSettings(userId)

        // Only non-null values overwrite the loaded settings: {"language":"de"} changes language
        // alone, and an explicit null leaves the stored value as it was, so PATCH cannot clear a
        // setting.
        settingsDto.sidebarOpen?.let { userSettings.sidebarOpen = it }
        settingsDto.language?.let { userSettings.language = it }
        settingsDto.sortBacklog?.let { userSettings.sortBacklog = it }
        settingsDto.sortInProgressTasks?.let { userSettings.sortInProgressTasks = it }
        settingsDto.sortCompletedTasks?.let { userSettings.sortCompletedTasks = it }
        settingsDto.sortByUpdatedAt?.let { userSettings.sortByUpdatedAt = it }
        settingsDto.sortByCreatedAt?.let { userSettings.sortByCreatedAt = it }
        settingsDto.sortByTitle?.let { userSettings.sortByTitle = it }
        settingsDto.sortByPriority?.let { userSettings.sortByPriority = it }
        settingsDto.sortByDueDate?.let { userSettings.sortByDueDate = it }
        settingsDto.sortManual?.let { userSettings.sortManual = it }
        settingsDto.isColumnLayout?.let { userSettings.isColumnLayout = it }
        settingsDto.timeZone?.let { userSettings.timeZone = it }
        settingsDto.isDashboardTabActive?.let { userSettings.isDashboardTabActive = it }
        settingsDto.sortNewTodosAtTop?.let { userSettings.sortNewTodosAtTop = it }
        settingsDto.activeDashboardId?.let { userSettings.activeDashboardId = it }
        settingsDto.limitTasks?.let { userSettings.limitTasks = it }

        // The response data is the saved entity returned by the service, not the request DTO.
        val newUserSettings = userService.saveUserSettings(userSettings)

        // Runs after every save that gets this far, so the user's updated-at time moves even when
        // the body was {} and no setting changed.
        userService.updateUserUpdatedAtNow(userId)

        return ResponseEntity.ok(
            ApiResponse(
                success = true,
                message = "Settings updated successfully",
                data = newUserSettings
            )
        )
    }
}
