package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.dtos.TodoDTO
import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.repository.TagRepository
import com.jalrolix.todoapp.repository.TodoRepository
import com.jalrolix.todoapp.utilities.convertToTodoDTO
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.NoSuchElementException

/**
 * Holds no state besides the injected collaborators, so every call rebuilds settings, zone and
 * queries from scratch.
 */
@Service
class TodoService(
    private val todoRepository: TodoRepository,
    private val filesService: FilesService,
    private val userSettingsService: UserSettingsService,
    private val todoStatusService: TodoStatusService,
    private val tagRepository: TagRepository
) {

    // ============================== \\
    // |          Getters           | \\
    // ============================== \\

    fun findTodosByUserId(userId: Long): List<Todo> = todoRepository.findByUserId(userId)

    fun getTodosForColumns(userId: Long): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        // ZoneId.of throws a DateTimeException if the stored timeZone is not a valid zone id, and
        // every method built this way fails with it.
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val todos = todoRepository.findByUserId(userId)

        return todos.map { convertToTodoDTO(it, userTimeZone) }
    }

    @Transactional(readOnly = true)
    fun findTodosByActiveDashboard(userId: Long): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val activeDashboardId = userSettings.activeDashboardId

        // A user without an active dashboard gets an IllegalStateException, not an empty list.
        if (activeDashboardId != null) {
            val todos = todoRepository.findByUserIdAndDashboardsDashboardId(userId, activeDashboardId)
            return todos.map { convertToTodoDTO(it, userTimeZone) }
        } else {
            throw IllegalStateException("No active dashboard found for user")
        }
    }

    @Transactional(readOnly = true)
    fun findTodosByDashboardId(userId: Long, dashboardId: Long): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val todos = todoRepository.findByUserIdAndDashboardsDashboardId(userId, dashboardId)

        return todos.map { convertToTodoDTO(it, userTimeZone) }
    }

    @Transactional(readOnly = true)
    fun findTodosByDashboardName(userId: Long, dashboardName: String): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)

        // Use the repository method that fetches Todo entities by dashboard name.
        val todos = todoRepository.findByUserIdAndDashboardsName(userId, dashboardName)

        // Convert each Todo entity to a TodoDTO.
        return todos.map { convertToTodoDTO(it, userTimeZone) }
    }


    fun getTodosByTagNameAndUserId(tagName: String, userId: Long): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val todos = todoRepository.findTodosByTagNameAndUserId(tagName, userId)

        return todos.map { convertToTodoDTO(it, userTimeZone) }
    }


    fun getTodosGroupedByTags(userId: Long): Map<String, List<TodoDTO>> {
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val todos = todoRepository.findAllTodosByUserId(userId)
        return todos
            .flatMap { todo -> todo.tags.map { tag -> tag.name to todo } }
            .groupBy({ it.first }, { convertToTodoDTO(it.second, userTimeZone) })
    }


    fun getAllTagsByUserId(userId:Long): List<String>{
        return tagRepository.findAllDistinctTagsByUserId(userId)
    }

    fun searchTodos(keyword: String, userId: Long, statusCodes: List<String>?): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)

        val todos = todoRepository.searchTodos(keyword, userId, statusCodes)
        return todos.map { convertToTodoDTO(it, userTimeZone) }
    }

    fun findTodosByUserIdPaginated(userId: Long, pageable: Pageable): Page<Todo> {
        return todoRepository.findByUserId(userId, pageable)
    }

    fun findByTodoIdAsDTO(userId: Long, todoId: Long): TodoDTO {
        val todo = todoRepository.findByUserId(userId).firstOrNull { it.todoId == todoId }
            ?: throw NoSuchElementException("Todo not found")

        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)

        return convertToTodoDTO(todo, userTimeZone)
    }


    fun findTodosByUserIdAsDTO(userId: Long): List<TodoDTO> {
        val todos = findTodosByUserId(userId)

        println("\n\n")
        for(todo in todos){
            println("\nTodo: ${todo.todoId}, Dashboards: ${todo.dashboards.map { it.dashboardId }}")
        }

        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)

        return todos.map { convertToTodoDTO(it, userTimeZone) }
    }
    /**
     * The caller supplies the zone, so no settings lookup happens here. Page.map keeps the page
     * number, size and total of the source page.
     */
    fun findTodosByUserIdPaginatedAsDTO(userId: Long, pageable: Pageable, userTimeZone: ZoneId): Page<TodoDTO> {
        val todos = findTodosByUserIdPaginated(userId, pageable)
        return todos.map { convertToTodoDTO(it, userTimeZone) }
    }

    fun findOverdueTodosByUserId(userId: Long): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val activeDashboardId = userSettings.activeDashboardId

        if (activeDashboardId != null) {
            // The !! throws NullPointerException if either status row is absent.
            val completedStatus = todoStatusService.findByStatusCode("COMPLETED")!!
            val deletedStatus = todoStatusService.findByStatusCode("DELETED")!!

            val statusesToExclude = listOf(completedStatus, deletedStatus)
            // Converting to an instant and back to the same zone keeps the instant, so the result
            // is the current moment as a UTC wall-clock time. For example, 10:00 in a UTC+2 zone
            // gives 08:00.
            val dueDateLocalDateTime = ZonedDateTime.now(userTimeZone).toInstant().atZone(userTimeZone)
                .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()
            val overdueTodos = todoRepository.findByUserIdAndDashboardIdAndStatusCodeNotInAndDueDateBefore(userId, activeDashboardId, statusesToExclude, dueDateLocalDateTime)
            return overdueTodos.map { convertToTodoDTO(it, userTimeZone) }
                .sortedBy { it.dueDate }
        }else{
            throw IllegalStateException("No active dashboard found for user")
        }
    }

    fun findOverdueTodosByUserIdAndDashboardName(userId: Long, dashboardName: String): List<TodoDTO>{
        val userSettings = userSettingsService.getUserSettings(userId)
        val userTimeZone = ZoneId.of(userSettings.timeZone)
        val activeDashboardId = userSettings.activeDashboardId

        // The active dashboard must exist even though the query below filters by dashboardName,
        // not by that id.
        if (activeDashboardId != null) {
            val completedStatus = todoStatusService.findByStatusCode("COMPLETED")!!
            val deletedStatus = todoStatusService.findByStatusCode("DELETED")!!

            val statusesToExclude = listOf(completedStatus, deletedStatus)
            val dueDateLocalDateTime = ZonedDateTime.now(userTimeZone).toInstant().atZone(userTimeZone)
                .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()
            val overdueTodos = todoRepository.findByUserIdAndDashboardNameAndStatusCodeNotInAndDueDateBefore(userId, dashboardName,statusesToExclude, dueDateLocalDateTime)
            return overdueTodos.map { convertToTodoDTO(it, userTimeZone) }
                .sortedBy { it.dueDate }
        }else {
            throw IllegalStateException("No active dashboard found for user")

        }
    }

    fun findTodosDueToday(userId: Long): List<TodoDTO> {
        val userSettings = userSettingsService.getUserSettings(userId)
        // The statuses are looked up before the dashboard check, so a missing status row fails
        // with NullPointerException even for a user without an active dashboard.
        val completedStatus = todoStatusService.findByStatusCode("COMPLETED")!!
        val deletedStatus = todoStatusService.findByStatusCode("DELETED")!!
        val activeDashboardId = userSettings.activeDashboardId
        if (activeDashboardId != null){
            val userTimeZone = ZoneId.of(userSettings.timeZone)
            // Worked example for a UTC+5 zone: local midnight today becomes 19:00 UTC on the
            // previous day, and the end bound becomes 18:59:59 UTC today.
            val startOfTodayLocal = ZonedDateTime.now(userTimeZone).toLocalDate().atStartOfDay(userTimeZone)
            // withNano(999) sets 999 nanoseconds, so the end is 23:59:59.000000999 local time.
            val endOfTodayLocal = startOfTodayLocal.withHour(23).withMinute(59).withSecond(59).withNano(999)

            val startOfTodayUTC = startOfTodayLocal.toInstant()
            val endOfTodayUTC = endOfTodayLocal.toInstant()

            val excludedStatuses = listOf(completedStatus, deletedStatus)
            val todos = todoRepository
                .findByUserIdAndDashboardIdAndDueDateBetweenAndStatusNotIn(
                    userId,
                    activeDashboardId,
                    startOfTodayUTC.atZone(ZoneOffset.UTC).toLocalDateTime(),
                    endOfTodayUTC.atZone(ZoneOffset.UTC).toLocalDateTime(),
                    excludedStatuses)

            return todos.map { convertToTodoDTO(it, userTimeZone) }
        } else {
            throw IllegalStateException("No active dashboard found for user")
        }
    }

    // DELETE //

    @Transactional
    fun deleteTodoAndFiles(todoId: Long) {

        println("\nDeleting Todo")
        // Runs inside the transaction, so an exception here or in any later step rolls back every
        // change made by this call.
        val todo = todoRepository.findById(todoId).orElseThrow {
            println("NoSuchElementException");
            NoSuchElementException("Todo not found")
        }

        val deletedSortIndex = todo.sortIndex ?: throw IllegalStateException("Todo sort index cannot be null")
        println("deletedSortIndex ${deletedSortIndex}")

        println("removing tags")
        todo.tags.clear()

        println("filesService.deleteFilesByTodoId(todoId)")
        filesService.deleteFilesByTodoId(todoId)

        todoRepository.save(todo)

        println("delete todo")
        todoRepository.delete(todo)

        println("re sort indexes")
        val affectedTodos = todoRepository.findAllByUserIdAndStatusStatusCode(todo.userId, todo.status.statusCode)
            .filter { (it.sortIndex ?: 0) > deletedSortIndex }
        affectedTodos.forEach { affectedTodo ->
            affectedTodo.sortIndex = affectedTodo.sortIndex?.minus(1)
                ?: throw IllegalStateException("Affected Todo sort index cannot be null")
        }
        println("save All")
        todoRepository.saveAll(affectedTodos)
    }

    @Transactional
    fun deleteAllTodosAndFilesForUser(userId: Long) {
        val todos = todoRepository.findByUserId(userId)

        // These are calls on this object, so they run inside this method's single transaction.
        // Each one repeats the re-sort after its own delete.
        todos.forEach { todo ->
            deleteTodoAndFiles(todo.todoId)
        }
    }




    // ============================== \\
    // |          Setters           | \\
    // ============================== \\

    fun findByTodoId(todoId: Long): Todo? = todoRepository.findByTodoId(todoId)

    fun saveTodo(todo: Todo): Todo = todoRepository.save(todo)

    @Transactional
    fun updateTodo(updatedTodo: Todo): Todo {
        return todoRepository.save(updatedTodo)
    }

    // ============================== \\
    // |         Re-Indexer         | \\
    // ============================== \\

    @Transactional
    fun reindexTodos() {
        val todos = todoRepository.findAll()

        todos.groupBy { it.status.statusId }
            .forEach { (_, todosInGroup) ->
                todosInGroup.sortedBy { it.sortIndex }.forEachIndexed { index, todo ->
                    todo.sortIndex = index + 1
                }
            }

        todoRepository.saveAll(todos)
    }

}
