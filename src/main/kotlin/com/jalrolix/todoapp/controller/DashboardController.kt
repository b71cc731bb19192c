package com.jalrolix.todoapp.controller

import com.jalrolix.todoapp.controller.user.ApiResponse
import com.jalrolix.todoapp.dtos.DashboardOnlyDTO
import com.jalrolix.todoapp.dtos.UpdateDashboardDTO
import com.jalrolix.todoapp.model.Dashboard
import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.repository.DashboardRepository
import com.jalrolix.todoapp.service.DashboardService
import com.jalrolix.todoapp.service.UserService
import com.jalrolix.todoapp.service.UserSettingsService
import com.jalrolix.todoapp.utilities.AuthenticationHelper

import java.time.LocalDateTime

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/dashboards")
class DashboardController @Autowired constructor(
    private val dashboardService: DashboardService,
    private val authHelper: AuthenticationHelper,
    private val userSettingsService: UserSettingsService,
    private val userService: UserService,
    private val dashboardRepository: DashboardRepository
) {

    @PostMapping
    fun createDashboard(
        @RequestParam name: String,
        @RequestParam(defaultValue = "false") isDefault: Boolean
    ): ResponseEntity<Any> {
        // Names only need to be unique for each user, because the lookup takes userId. Two users
        // may each have a dashboard called "Work", but a second "Work" for the same user returns
        // 400 with a plain error map instead of an ApiResponse.
        val userId = authHelper.extractUserId()
        val nameIsInUse = dashboardService.getDashboardByName(userId, name)
        if (nameIsInUse != null) {
            val errorResponse = mapOf("error" to "Dashboard name already in use. Please choose a different name.")
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse)
        }
        val dashboard = dashboardService.createDashboard(userId, name, isDefault)
        return ResponseEntity.ok(dashboard)
    }

    @GetMapping
    fun getDashboardsByUser(): ResponseEntity<List<Dashboard>> {
        val userId = authHelper.extractUserId()
        val dashboards = dashboardService.getDashboardsByUser(userId)
        return ResponseEntity.ok(dashboards)
    }

    /**
     * Returns DashboardOnlyDTO entries from the service, which is a different shape from the full
     * Dashboard entities returned by the base GET.
     */
    @GetMapping("/only")
    fun getOnlyDashboardsByUser(): ResponseEntity<List<DashboardOnlyDTO>> {
        val userId = authHelper.extractUserId()
        val dashboards = dashboardService.getOnlyDashboardsByUser(userId)
        return ResponseEntity.ok(dashboards)
    }

    @GetMapping("/{id}")
    fun getDashboardByUserAndId(@PathVariable id: Long): ResponseEntity<Dashboard> {
        val userId = authHelper.extractUserId()
        val dashboard = dashboardService.getDashboardByUserAndId(userId, id)
        return ResponseEntity.ok(dashboard)
    }

    @PostMapping("/addTask")
    fun addTaskToDashboards(
        @RequestBody todo: Todo,
        @RequestParam dashboardIds: List<Long>
    ): ResponseEntity<Todo> {
        dashboardService.addTaskToDashboards(todo, dashboardIds)
        return ResponseEntity.ok(todo)
    }

    @PutMapping("/update/{dashboardId}")
    fun updateDashboard(
        @PathVariable dashboardId: Long,
        @RequestBody updatedDashboard: UpdateDashboardDTO
    ): ResponseEntity<ApiResponse<Dashboard>> {
        val userId = authHelper.extractUserId()
        // A missing dashboard and an owner mismatch both return 400 here, while the
        // active-dashboard endpoint returns 403 on a mismatch.
        val dashboard = dashboardService.findById(dashboardId) ?: return ResponseEntity.badRequest()
            .body(ApiResponse(false, "Dashboard not found"))

        if (dashboard.userId != userId) {
            return ResponseEntity.badRequest().body(ApiResponse(false, "User ID mismatch"))
        }
        val existingDashboard = dashboardRepository.findByUserIdAndName(userId, updatedDashboard.name)
        // The name lookup can find this same dashboard, so a match only counts as a conflict when
        // its id differs. Renaming dashboard 5 to its current name passes, but renaming it to the
        // name held by dashboard 7 is rejected.
        if (existingDashboard != null && existingDashboard.dashboardId != dashboardId) {
            return ResponseEntity.badRequest().body(ApiResponse(false, "A dashboard with the same name already exists"))
        }

        dashboard.name = updatedDashboard.name
        // Only name and updatedAt are changed; the other fields of the loaded entity are saved
        // back as they were loaded.
        dashboard.updatedAt = LocalDateTime.now()
        val newDashboard = dashboardRepository.save(dashboard)
        return ResponseEntity.ok(ApiResponse(true, "Dashboard updated successfully", newDashboard))
    }

    @PutMapping("/active/{dashboardId}")
    fun updateActiveDashboard(
        @PathVariable dashboardId: Long
    ): ResponseEntity<ApiResponse<Any>> {
        val userId = authHelper.extractUserId()
        // Settings are loaded before the dashboard check, but they are only changed and saved
        // after the ownership test passes.
        val userSettings = userSettingsService.getUserSettings(userId)
        val dashboard = dashboardService.findById(dashboardId)
            ?: return ResponseEntity.badRequest().body(ApiResponse(false, "Dashboard not found"))

        if (dashboard.userId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(ApiResponse(false, "Unauthorized access"))
        }

        userSettings.activeDashboardId = dashboardId
        userSettingsService.saveUserSettings(userSettings)
        return ResponseEntity.ok(ApiResponse(true, "Active dashboard updated successfully"))
    }

    @PutMapping("/update-active-dashboard")
    fun updateUserSettingsWithActiveDashboardId(@RequestParam dashboardId: Long): ResponseEntity<Void> {
        val userId =
            authHelper.extractUserId()
        val userSettings = userSettingsService.getUserSettings(userId)
        userSettings.activeDashboardId = dashboardId
        userService.saveUserSettings(userSettings)
        return ResponseEntity.ok().build()
    }

    @DeleteMapping("/delete/{dashboardId}")
    fun deleteDashboard(@PathVariable dashboardId: Long): ResponseEntity<Void> {
        val userId = authHelper.extractUserId()
        // The service call already receives userId. The owner comparison that follows returns 403
        // with an empty body if the returned dashboard belongs to another user.
        val dashboard = dashboardService.getDashboardByUserAndId(userId, dashboardId)
        if (dashboard.userId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }
        // The delete is keyed by both userId and dashboardId, and success returns 200 with no
        // body.
        dashboardService.deleteDashboard(userId, dashboardId)
        return ResponseEntity.ok().build()
    }
}
