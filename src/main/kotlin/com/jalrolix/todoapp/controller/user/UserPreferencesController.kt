/*
 * Lets a user read and change which task categories are visible to them, keyed by the userId in
 * the path. Each handler first compares that userId with the id from authenticationHelper and
 * answers 403 on a mismatch. A read maps each stored preference to a DTO. A patch parses the raw
 * body, checks every category name against a fixed set, then updates and saves only the
 * preferences the user already has, one at a time.
 */
package com.jalrolix.todoapp.controller.user

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.jalrolix.todoapp.dtos.UserPreferenceUpdateDTO
import com.jalrolix.todoapp.dtos.UserPreferencesDTO
import com.jalrolix.todoapp.dtos.mapUserPreferencesToDTO
import com.jalrolix.todoapp.service.UserPreferenceService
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

@RestController
@RequestMapping("/api/user/preferences")
@CrossOrigin("*")
class UserPreferencesController(
    private val userService: UserService,
    private val authenticationHelper: AuthenticationHelper,
    private val userPreferenceService: UserPreferenceService
) {

    @GetMapping("/{userId}")
    fun getPreferences(@PathVariable userId: Long): ResponseEntity<List<UserPreferencesDTO>> {
        // A request for any userId other than the caller's own gets 403 with an empty body, and no
        // service call is made.
        val authHeaderUserId = authenticationHelper.extractUserId()
        if (authHeaderUserId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }

        val preferences = userPreferenceService.getUserPreferences(userId)
            .map { mapUserPreferencesToDTO(it) }

        return ResponseEntity.ok(preferences)
    }

    /**
     * The body arrives as a raw String and is parsed by hand below, so it must be a JSON array of
     * update items. A malformed body makes readValue throw before anything is saved.
     */
    @PatchMapping("/{userId}")
    fun updatePreferences(@PathVariable userId: Long,
                          @RequestBody preferencesJson: String): ResponseEntity<ApiResponse<Any>> {
        val authHeaderUserId = authenticationHelper.extractUserId()
        if (authHeaderUserId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }

        val mapper = jacksonObjectMapper()
        val preferencesDto = mapper.readValue<List<UserPreferenceUpdateDTO>>(preferencesJson)
        // A single name outside this fixed set rejects the whole request before any save. For
        // example, a list holding CREATED and DONE returns 400, and CREATED is not updated either.
        val validCategoryNames = setOf("CANCELLED", "ON_HOLD", "CREATED", "DELETED", "COMPLETED", "PENDING", "IN_PROGRESS")

        if (preferencesDto.any { it.categoryName !in validCategoryNames }) {
            return ResponseEntity.badRequest().body(ApiResponse(false, "Invalid category name provided"))
        }

        val currentPreferences = userPreferenceService.getUserPreferences(userId)

        // A valid name with no stored preference for this user is skipped without notice. If a
        // name appears twice, each entry is saved in turn, so the later entry's visible value is
        // the one kept.
        preferencesDto.forEach { dto ->
            currentPreferences.find { it.categoryName == dto.categoryName }?.let {
                it.visible = dto.visible
                userPreferenceService.saveUserPreference(it)
            }
        }

        return ResponseEntity.ok(ApiResponse<Any>(true, "Preferences updated successfully"))
    }

}
