package com.jalrolix.todoapp.controller.todos

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.jalrolix.todoapp.controller.user.ApiResponse
import com.jalrolix.todoapp.dtos.CreateTodoDTO
import com.jalrolix.todoapp.dtos.TodoDTO
import com.jalrolix.todoapp.dtos.UpdateTodoDTO
import com.jalrolix.todoapp.model.File
import com.jalrolix.todoapp.model.UserSettings
import com.jalrolix.todoapp.model.todo.Tag
import com.jalrolix.todoapp.model.todo.Todo
import com.jalrolix.todoapp.repository.TagRepository
import com.jalrolix.todoapp.repository.TodoRepository
import com.jalrolix.todoapp.service.DashboardService
import com.jalrolix.todoapp.service.FilesService
import com.jalrolix.todoapp.service.TodoService
import com.jalrolix.todoapp.service.TodoStatusService
import com.jalrolix.todoapp.service.UserPreferenceService
import com.jalrolix.todoapp.service.UserService
import com.jalrolix.todoapp.service.UserSettingsService
import com.jalrolix.todoapp.utilities.AuthenticationHelper
import com.jalrolix.todoapp.utilities.Priority
import com.jalrolix.todoapp.utilities.easyConvertToTodoDTO
import jakarta.persistence.EntityManager
import java.time.LocalDateTime
import java.time.ZoneId
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/**
 * CrossOrigin("*") lets browsers call these routes from any origin. The EntityManager is injected
 * as a var and is used only by updateTodo to flush and clear before reloading.
 */
@CrossOrigin("*")
@RestController
@RequestMapping("/api/todos")
class TodosController(
    private val todoService: TodoService,
    private val authHelper: AuthenticationHelper,
    private val todoStatusService: TodoStatusService,
    private val filesService: FilesService, // Service for handling files
    private val tagRepository: TagRepository,
    @Autowired private var entityManager: EntityManager,
    private val userService: UserService,
    private val userPreferenceService: UserPreferenceService,
    private val userSettingsService: UserSettingsService,
    private val todoRepository: TodoRepository,
    private val dashboardService: DashboardService
) {

    /**
     * Returns the caller's whole list as a bare body, not wrapped in ApiResponse, and without
     * paging.
     */
    @GetMapping
    fun getAllTodos(): ResponseEntity<List<TodoDTO>>{
        val userId = authHelper.extractUserId()
        val todos = todoService.findTodosByUserIdAsDTO(userId)
        return ResponseEntity.ok(todos)
    }

    @GetMapping("/{todoId}")
    fun getTodo(@PathVariable todoId: Long): ResponseEntity<TodoDTO>{
        val todo = todoService.findByTodoIdAsDTO(authHelper.extractUserId(), todoId)
        return ResponseEntity.ok(todo)
    }

    @GetMapping("/today")
    fun getTodosDueToday(): ResponseEntity<ApiResponse<List<TodoDTO>>> {
        val userId = authHelper.extractUserId()
        val todosDTO = todoService.findTodosDueToday(userId)
        // The empty case builds ApiResponse without the data argument, so the client gets whatever
        // ApiResponse defaults to instead of an empty list.
        return if (todosDTO.isEmpty()) {
            ResponseEntity.ok(ApiResponse(true, "No todos due today"))
        } else {
            ResponseEntity.ok(ApiResponse(true, "Todos due today fetched successfully", todosDTO))
        }
    }

    @GetMapping("/todays-due-count")
    fun getTodosDueTodayCount(): ResponseEntity<ApiResponse<Int>>{
        val userId = authHelper.extractUserId()
        // The count is taken as the size of the full due-today list, so the same query runs as for
        // /today and only its size is sent back.
        val todosDueToday = todoService.findTodosDueToday(userId)
        val todosDueTodayCount = todosDueToday.size

        return ResponseEntity.ok(ApiResponse(true, "Todos due today counted fetched successfully", todosDueTodayCount))
    }

    @GetMapping("/paginated")
    fun getTodosPaginated(
        @RequestParam(required = false, defaultValue = "0") page: Int,
        @RequestParam(required = false, defaultValue = "10") size: Int
    ): ResponseEntity<ApiResponse<Page<TodoDTO>>> {
        val userId = authHelper.extractUserId()
        // PageRequest pages are zero-based and default to page 0 with size 10. A negative page or
        // a size below 1 makes PageRequest.of throw IllegalArgumentException.
        val pageable = PageRequest.of(page, size)

        // The user's stored time zone string is turned into a ZoneId for the service. An
        // unrecognised zone id makes ZoneId.of throw.
        val todosPage = todoService.findTodosByUserIdPaginatedAsDTO(userId, pageable, ZoneId.of(userSettingsService.getUserSettings(userId).timeZone))

        val currentPageNumber = todosPage.number + 1
        val totalPages = todosPage.totalPages

        val responseMessage = "Page $currentPageNumber of $totalPages fetched successfully"

        return ResponseEntity.ok(ApiResponse(true, responseMessage, todosPage))
    }

    @GetMapping("/categorized")
    fun getCategorizedTodos(): ResponseEntity<ApiResponse<Map<String, List<TodoDTO>>>> {
        val userId = authHelper.extractUserId()
        // When no settings are stored for the user, a fresh UserSettings for that user supplies
        // the defaults.
        val userSettings = userSettingsService.getUserSettings(userId) ?: UserSettings(userId = userId)

        // Preferences are keyed by categoryName. If two preferences share a name, associateBy
        // keeps the last one.
        val userPreferences = userPreferenceService.getUserPreferences(userId).associateBy { it.categoryName }
        val todos = todoService.findTodosByUserIdAsDTO(userId)

        val categorizedTodos = if (userSettings.sortManual) {
            todos.groupBy { it.status.statusCode }.mapValues { it.value.sortedWith(TodoDTOSortIndexComparator()) }
        } else {
            todos.groupBy { it.status.statusCode }
                .mapValues { (status, task) ->
                    userSettingsService.sortTodos(task, userSettingsService.getSortPreferenceForStatus(userSettings, status))
                }
        }

        val sortedCategories = userPreferences.filter { it.value.visible }.keys
            .sortedWith(CategoryDisplayOrderComparator(userPreferences))
            .associateWith {
                categorizedTodos[it] ?: emptyList()
            }

        val dueSoonThreshold = LocalDateTime.now().plusDays(3)
        val dueSoonTodos = todos.filter {
            val dueDate = it.dueDate
            dueDate != null && dueDate.isBefore(dueSoonThreshold) && !dueDate.isBefore(LocalDateTime.now())
        }


        // toMutableMap keeps the display order, and SOON_DUE is added last. A category literally
        // named SOON_DUE would be overwritten by it.
        val responseMap = sortedCategories.toMutableMap().apply {
            put("SOON_DUE", dueSoonTodos)
        }

        return ResponseEntity.ok(ApiResponse(true, "Categorized data sorted", responseMap))
    }




        @PostMapping(consumes = ["multipart/form-data"])
    fun createTodo(
        @RequestParam("todo") todoString: String,
        @RequestParam("files", required = false) files: List<MultipartFile>?
    ): ResponseEntity<ApiResponse<Any>> {
        // findAndRegisterModules registers the Jackson modules found on the classpath before
        // parsing. Any parse failure ends the request with 400 and the exception message, before
        // anything is saved.
        val mapper = jacksonObjectMapper()
        mapper.findAndRegisterModules()
        val todoDto = try {
            mapper.readValue(todoString, CreateTodoDTO::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return ResponseEntity.badRequest().body(ApiResponse(false, "Invalid todo data: ${e.localizedMessage}"))
        }

        val userId = authHelper.extractUserId()

        val defaultStatusId = 7L
        val status = todoStatusService.findByStatusId(todoDto.statusId ?: defaultStatusId)
            ?: return ResponseEntity.badRequest().body(ApiResponse(false, "Status not found"))

        val tags = if (todoDto.tags.isNullOrEmpty()) {
            mutableSetOf()
        } else {
            todoDto.tags.map { tagName ->
                tagRepository.findByName(tagName) ?: tagRepository.save(Tag(name = tagName))
            }.toMutableSet()
        }
        // A null dashboardIds gives an empty set.
        val dashboards = todoDto.dashboardIds?.let { dashboardService.findDashboardsByIds(it).toMutableSet() } ?: mutableSetOf()

       // Matching is case-insensitive through uppercase, so "low" becomes LOW. A missing or
       // unknown name falls back to MEDIUM instead of failing the request.
       val priority = try {
           todoDto.priority?.let { Priority.valueOf(it.uppercase()) } ?: Priority.MEDIUM
       } catch (e: IllegalArgumentException) {
           Priority.MEDIUM
       }

        val highestSortIndex = todoRepository.findTopByUserIdAndStatusStatusCodeOrderBySortIndexDesc(userId, status.statusCode)?.sortIndex ?: 0
        val nextSortIndex = highestSortIndex + 1

        println("\n\n\n\n== Highest sort Index: $highestSortIndex ==\n\n\n\n")
        println("\n\n\n\n== Next sort Index: $nextSortIndex ==\n\n\n\n")



        // Create Todo
        val newTodo = Todo(
            userId = userId,
            title = todoDto.title,
            description = todoDto.description,
            status = status,
            priority = priority,
            dueDate = todoDto.dueDate,
            tags = tags,
            dashboards = dashboards,
            createdAt = LocalDateTime.now(),
            updatedAt = LocalDateTime.now(),
            sortIndex = nextSortIndex,
            content = todoDto.content,
        )

        val savedTodo = todoService.saveTodo(newTodo)

        // Each upload's bytes are read fully into memory. A missing file name or content type gets
        // a placeholder value.
        files?.forEach { file ->
            val newFile = File(
                todo = savedTodo,
                fileName = file.originalFilename ?: "Unknown File",
                fileData = file.bytes,
                mimeType = file.contentType ?: "application/octet-stream", // Default if null
                fileSize = file.size.toInt(),
                uploadedAt = LocalDateTime.now()
            )
            filesService.saveFile(newFile)
        }

        // " with files." is appended only when the files list is present and non-empty.
        val message =
            "Todo created successfully${if (!files.isNullOrEmpty()) " with files." else "."}"
        val todoWithFiles = easyConvertToTodoDTO(savedTodo)
        return ResponseEntity.ok(ApiResponse(true, message, todoWithFiles))
    }


    /**
     * The deletes, saves, flush, clear and reload below all run in one transaction.
     */
    @Transactional
    @PutMapping("/{todoId}", consumes = ["multipart/form-data"])
    fun updateTodo(
        @PathVariable todoId: Long,
        @RequestParam("todo") todoString: String,  // JSON string for todo data
        @RequestParam("files", required = false) files: List<MultipartFile>?,  // Files to upload
        @RequestParam("deleteFiles", required = false) deleteFileIds: List<Long>?  // List of file IDs to delete
    ): ResponseEntity<ApiResponse<Any>> {
        val userId = authHelper.extractUserId()
        val existingTodo = todoService.findByTodoId(todoId)
            ?: return ResponseEntity.badRequest().body(ApiResponse(false, "Todo not found"))

        // Ownership is checked before the body is parsed or any file is touched.
        if (existingTodo.userId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(ApiResponse(false, "Unauthorized access"))
        }

        val dto = try {
            val mapper = jacksonObjectMapper()
            mapper.findAndRegisterModules()
            mapper.readValue(todoString, UpdateTodoDTO::class.java)
        } catch (e: Exception) {
            return ResponseEntity.badRequest().body(ApiResponse(false, "Invalid todo data: ${e.localizedMessage}"))
        }

        // Delete files if the deleteFileIds are provided
        deleteFileIds?.let {
            filesService.deleteFilesByIds(existingTodo.files.map { file -> file.fileId }.filter { fileId -> fileId in it })
            existingTodo.files = existingTodo.files.filter { file -> file.fileId !in it }.toMutableList()
        }

        // Filtering out files already exist in the database
        files?.forEach { file ->
            val filename = file.originalFilename ?: "file"
            if (!filesService.fileExists(filename, existingTodo.todoId)) {
                val newFile = File(
                    todo = existingTodo,
                    fileName = filename,
                    fileData = file.bytes,
                    mimeType = file.contentType ?: "application/octet-stream",
                    fileSize = file.size.toInt(),
                    uploadedAt = LocalDateTime.now()
                )
                filesService.saveFile(newFile)
            }
        }

        // Each null DTO field keeps the existing value, so this endpoint cannot clear a field to
        // null.
        existingTodo.title = dto.title ?: existingTodo.title
        existingTodo.description = dto.description ?: existingTodo.description
        // An unknown statusId keeps the old status without error, unlike create, which returns
        // 400.
        existingTodo.status = dto.statusId?.let { todoStatusService.findByStatusId(it) } ?: existingTodo.status
        existingTodo.dueDate = dto.dueDate ?: existingTodo.dueDate
        // A valid name replaces the priority. An absent one keeps the current priority, or LOW if
        // the current one is null. An invalid name leaves the priority unchanged.
        existingTodo.priority = try { dto.priority?.let { Priority.valueOf(it.uppercase()) } ?: existingTodo.priority ?: Priority.LOW } catch (e: IllegalArgumentException) { existingTodo.priority }
        existingTodo.updatedAt = LocalDateTime.now()
        existingTodo.content = dto.content ?: existingTodo.content
        // A present tags list replaces the whole set, so an empty list removes all tags, while
        // null keeps them.
        existingTodo.tags = dto.tags?.map { tagName ->
            tagRepository.findByName(tagName) ?: tagRepository.save(Tag(name = tagName))
        }?.toMutableSet() ?: existingTodo.tags
        // Dashboards follow the same rule: a present id list replaces the set, and null keeps it.
        existingTodo.dashboards = dto.dashboardIds?.let { dashboardService.findDashboardsByIds(it).toMutableSet() } ?: existingTodo.dashboards

        todoService.saveTodo(existingTodo)


        // flush writes the pending changes, and clear detaches the cached entities. The following
        // findByTodoId then reads from the database, including files saved through filesService,
        // instead of returning the in-memory instance.
        entityManager.flush()
        entityManager.clear()


        //Retrieve the updated todo with all its relationships
        val completeTodo = todoService.findByTodoId(existingTodo.todoId)
            ?: return ResponseEntity.badRequest().body(ApiResponse(false, "Failed to retrieve updated todo"))

        val todoWithFiles = easyConvertToTodoDTO(completeTodo)

        return ResponseEntity.ok(ApiResponse(true, "Todo updated successfully, files uploaded if any.", todoWithFiles))
    }



    @DeleteMapping("/{todoId}")
    fun deleteTodo(@PathVariable todoId: Long): ResponseEntity<ApiResponse<Any>> {
        val userId = authHelper.extractUserId()
        val todo = todoService.findByTodoId(todoId) ?: return ResponseEntity.badRequest().body(ApiResponse(false, "Todo not found"))

        if (todo.userId != userId) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(ApiResponse(false, "You are not authorized to delete this todo"))
        }

        // Delete the todo together with its associated files
        todoService.deleteTodoAndFiles(todoId)

        // Success is reported only after deleteTodoAndFiles returns without throwing.
        return ResponseEntity.ok(ApiResponse(true, "Todo and associated files deleted successfully"))
    }



}
