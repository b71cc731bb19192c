package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.dtos.DashboardOnlyDTO
import com.jalrolix.todoapp.dtos.TodoDTO
import com.jalrolix.todoapp.model.Dashboard
import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.repository.DashboardRepository
import com.jalrolix.todoapp.repository.TodoRepository
import com.jalrolix.todoapp.utilities.convertToTodoDTO
import jakarta.persistence.EntityManager
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.ZoneId

@Service
class DashboardService @Autowired constructor(
    private val dashboardRepository: DashboardRepository, private val todoRepository: TodoRepository, private val userSettingsService: UserSettingsService, @Autowired private var entityManager: EntityManager, private val todoService: TodoService
) {

    @Transactional
    fun createDashboard(userId: Long, name: String, isDefault: Boolean = false): Dashboard {
        // Only default dashboards are checked here; a non-default dashboard is saved without
        // looking at existing names.
        if (isDefault) {
            val existingDefault = dashboardRepository.findByUserIdAndIsDefault(userId, true)
            if (existingDefault != null) {
                throw IllegalArgumentException("User already has a default dashboard")
            }
        }
        val dashboard = Dashboard(
            userId = userId, name = name, isDefault = isDefault
        )
        return dashboardRepository.save(dashboard)
    }


    @Transactional
    fun getDashboardByName(userId: Long, name: String): Dashboard? {
        return dashboardRepository.findByUserIdAndName(userId, name)
    }

    @Transactional
    fun ensureDefaultDashboardExists(userId: Long): Dashboard {
        // The lookup returns null only when no default exists, so the nested createDashboard call
        // passes its own default check.
        return dashboardRepository.findByUserIdAndIsDefault(userId, true) ?: run {
            createDashboard(userId, "Default", isDefault = true)
        }
    }

    @Transactional
    fun getDashboardsByUser(userId: Long): List<Dashboard> =
        dashboardRepository.findByUserId(userId)

    /**
     * Returns a list of dashboards owned by the user without including associated todos.
     */
    @Transactional
    fun getOnlyDashboardsByUser(userId: Long): List<DashboardOnlyDTO> {

        // totalTasks reads dashboard.tasks, so the collection is accessed for every dashboard
        // while the transaction is still open.
        return dashboardRepository.findByUserId(userId).map { dashboard ->

            DashboardOnlyDTO(
                dashboardId = dashboard.dashboardId,
                userId = dashboard.userId,
                name = dashboard.name,
                isDefault = dashboard.isDefault,
                totalTasks = dashboard.tasks.size,
                createdAt = dashboard.createdAt,
                updatedAt = dashboard.updatedAt
            )


        }
    }


    @Transactional
    fun getDashboardByUserAndId(userId: Long, dashboardId: Long): Dashboard =
        dashboardRepository.findByUserIdAndDashboardId(userId, dashboardId)

    @Transactional
    fun addTaskToDashboards(todo: Todo, additionalDashboardIds: List<Long>): Todo {
        // Add the 'todo' to the specified additional dashboards
        if (additionalDashboardIds.isNotEmpty()) {
            // Spring Data's findAllById skips ids with no row, so unknown ids add nothing and
            // raise no error.
            val additionalDashboards = dashboardRepository.findAllById(additionalDashboardIds)
            todo.dashboards.addAll(additionalDashboards) // Update the entity
        }

        // Save the entity
        val savedTask = todoRepository.save(todo) // Persist changes
        // flush writes the new join rows to the database now rather than at commit. clear then
        // detaches every managed entity, so later edits to savedTask or to anything loaded earlier
        // in this transaction are no longer tracked automatically.
        entityManager.flush() // Force Hibernate to execute the SQL
        entityManager.clear() // Clear the persistence context
        return savedTask
    }


    @Transactional(readOnly = true)
    fun findDashboardsByIds(dashboardIds: List<Long>): List<Dashboard> =
        dashboardRepository.findAllById(dashboardIds)


    @Transactional(readOnly = true)
    fun findById(dashboardId: Long): Dashboard? {
        return dashboardRepository.findById(dashboardId).orElse(null)
    }

    @Transactional(readOnly = true)
    fun findTodosByActiveDashboard(userId: Long): List<TodoDTO> {
        // 1) Fetch the user's settings to find the active dashboard & timezone
        val userSettings = userSettingsService.getUserSettings(userId)
        // ZoneId.of throws for an invalid zone string, and this happens before the active
        // dashboard is checked.
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val activeDashboardId = userSettings.activeDashboardId
            ?: throw IllegalStateException("No active dashboard found for user")

        // 2) Fetch todos for the user that are also linked to the active dashboard
        val tasks = todoRepository.findByUserIdAndDashboardsDashboardId(userId, activeDashboardId)

        // 3) Convert them to DTOs in the user's time zone
        return tasks.map { convertToTodoDTO(it, userTimeZone) }
    }

    @Transactional
    fun deleteDashboard(userId: Long, dashboardId: Long) {
        println("Starting the deletion process for dashboardId: $dashboardId and userId: $userId")

        val dashboard = dashboardRepository.findByUserIdAndDashboardId(userId, dashboardId)
        println("Dashboard retrieved successfully: $dashboardId for userId: $userId")

        println("Dashboard name: ${dashboard.name}, number of tasks: ${dashboard.tasks.size}")

        if (dashboard.tasks.isNotEmpty()) {
            println("Processing tasks associated with dashboardId: $dashboardId")
            // Example: a task linked to dashboards 3 and 7, when deleting 3, keeps {7} and is
            // saved. A task linked only to 3 ends up with no dashboards, so it is deleted along
            // with its files.
            dashboard.tasks.forEach { task ->
                println("Processing task: ${task.todoId} with title: ${task.title}")

                // The link is removed on the task's side, so saving the task is what updates its
                // dashboard associations.
                task.dashboards.remove(dashboard)
                println("Removed association of task: ${task.todoId} with dashboardId: $dashboardId")

                if (task.dashboards.isEmpty()) {
                    println("No other dashboards associated with task: ${task.todoId}. Deleting task.")
                    todoService.deleteTodoAndFiles(task.todoId)
                } else {
                    println("Task: ${task.todoId} is still associated with other dashboards. Updating task.")
                    todoRepository.save(task)
                }
            }
        } else {
            println("No tasks associated with dashboardId: $dashboardId")
        }

        println("Deleting dashboard: $dashboardId")
        dashboardRepository.delete(dashboard)
        println("Dashboard deleted successfully: $dashboardId")
    }


}
