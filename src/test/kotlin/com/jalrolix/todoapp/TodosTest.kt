package com.jalrolix.todoapp

import com.fasterxml.jackson.databind.JsonNode
import com.jalrolix.todoapp.repository.FilesRepository
import com.jalrolix.todoapp.repository.TodoRepository
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class TodosTest : ApiTest() {

    @Autowired
    lateinit var filesRepository: FilesRepository

    @Autowired
    lateinit var todoRepository: TodoRepository

    /**
     * Lists one text field of each element of a JSON array, in the array's order.
     */
    private fun names(node: JsonNode, field: String) = node.map { it[field].asText() }

    @Test
    fun `create stores a todo with status, priority, tags, dashboards, files and the next sort index`() {
        val account = signUp()
        val dashboardId = activeDashboardId(account)

        val first = createTodo(
            account,
            mapOf("title" to "Write report", "priority" to "high", "tags" to listOf("work", "urgent"), "dashboardIds" to listOf(dashboardId),
                "dueDate" to "2030-01-02T10:00:00", "content" to "notes"),
            "a.txt" to "alpha".toByteArray(), "b.txt" to "beta".toByteArray()
        )
        assertEquals("CREATED", first["status"]["statusCode"].asText())
        assertEquals(7, first["status"]["statusId"].asInt())
        assertEquals("High", first["priority"].asText())
        assertEquals(setOf("work", "urgent"), first["tags"].map { it.asText() }.toSet())
        assertEquals(listOf(dashboardId), first["dashboardIds"].map { it.asLong() })
        assertEquals("2030-01-02T10:00:00", first["dueDate"].asText())
        assertEquals(1, first["sortIndex"].asInt())

        val stored = call(HttpMethod.GET, "/api/todos/${first["todoId"]}", account.accessToken).json
        // File names are compared sorted, since their order in the answer is not asserted.
        assertEquals(listOf("a.txt", "b.txt"), names(stored["files"], "fileName").sorted())
        assertEquals(2, createTodo(account, mapOf("title" to "Second"))["sortIndex"].asInt())

        val unreadable = multipart(HttpMethod.POST, "/api/todos", account.accessToken, listOf("todo" to "{not json"))
        assertEquals(HttpStatus.BAD_REQUEST, unreadable.status)
    }

    @Test
    fun `the list holds only the user's todos, in the user's time zone`() {
        val account = signUp()
        val other = signUp()
        // Asia/Tokyo is UTC+9 with no daylight saving, so times in the list should be 9 hours
        // ahead.
        call(HttpMethod.PATCH, "/api/user/settings/${account.userId}", account.accessToken, mapOf("timeZone" to "Asia/Tokyo"))
        val created = createTodo(account, mapOf("title" to "Mine"))
        createTodo(other, mapOf("title" to "Theirs"))

        val list = call(HttpMethod.GET, "/api/todos", account.accessToken).json
        assertEquals(listOf("Mine"), names(list, "title"))
        // The create answer and the list answer describe the same instant. A shift of 540 minutes
        // shows that only the list converts to the user's zone.
        val shift = Duration.between(LocalDateTime.parse(created["createdAt"].asText()), LocalDateTime.parse(list[0]["createdAt"].asText()))
        assertEquals(9 * 60L, Math.round(shift.toMillis() / 60_000.0)) // the database keeps microseconds only
    }

    @Test
    fun `one todo answers only for its owner`() {
        val account = signUp()
        val other = signUp()
        val todo = createTodo(account, mapOf("title" to "Mine"))

        val mine = call(HttpMethod.GET, "/api/todos/${todo["todoId"]}", account.accessToken)
        assertEquals(HttpStatus.OK, mine.status)
        assertEquals("Mine", mine.json["title"].asText())
        // Only the fact that some error answers is checked, not which status.
        assertTrue(call(HttpMethod.GET, "/api/todos/${todo["todoId"]}", other.accessToken).status.isError)
    }

    @Test
    fun `due today counts open todos of the active dashboard only`() {
        val account = signUp()
        val dashboardId = activeDashboardId(account)
        // Due dates are sent as date-times without a zone and read as UTC. Noon keeps them well
        // inside the day.
        val today = LocalDate.now(ZoneOffset.UTC).atTime(12, 0).toString()
        val tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).atTime(12, 0).toString()
        createTodo(account, mapOf("title" to "Today", "dueDate" to today, "dashboardIds" to listOf(dashboardId)))
        createTodo(account, mapOf("title" to "Done", "dueDate" to today, "statusId" to 2, "dashboardIds" to listOf(dashboardId)))
        createTodo(account, mapOf("title" to "Elsewhere", "dueDate" to today))
        createTodo(account, mapOf("title" to "Tomorrow", "dueDate" to tomorrow, "dashboardIds" to listOf(dashboardId)))

        val dueToday = call(HttpMethod.GET, "/api/todos/today", account.accessToken)
        assertEquals(HttpStatus.OK, dueToday.status)
        assertEquals(listOf("Today"), names(dueToday.json["data"], "title"))
        // The count endpoint must agree with the list, answering 1.
        assertEquals(1, call(HttpMethod.GET, "/api/todos/todays-due-count", account.accessToken).json["data"].asInt())

        // Due dates are UTC: at noon UTC of the day before, it is already today in UTC+14
        val east = signUp()
        call(HttpMethod.PATCH, "/api/user/settings/${east.userId}", east.accessToken, mapOf("timeZone" to "Pacific/Kiritimati"))
        // Worked case: if the Kiritimati date is D, this is D-1 at 12:00 UTC, which is D at 02:00
        // in UTC+14. It is therefore due today for this user though not in UTC.
        val earlyToday = LocalDate.now(ZoneId.of("Pacific/Kiritimati")).minusDays(1).atTime(12, 0).toString()
        createTodo(east, mapOf("title" to "Early today", "dueDate" to earlyToday, "dashboardIds" to listOf(activeDashboardId(east))))
        assertEquals(listOf("Early today"), names(call(HttpMethod.GET, "/api/todos/today", east.accessToken).json["data"], "title"))
    }

    @Test
    fun `pages hold the requested number of todos`() {
        val account = signUp()
        repeat(3) { createTodo(account, mapOf("title" to "Todo $it")) }

        val page = call(HttpMethod.GET, "/api/todos/paginated?page=1&size=2", account.accessToken)
        assertEquals(HttpStatus.OK, page.status)
        assertEquals("Page 2 of 2 fetched successfully", page.json["message"].asText())
        assertEquals(1, page.json["data"]["content"].size())
        assertEquals(3, page.json["data"]["totalElements"].asInt())
    }

    @Test
    fun `the board lists visible categories in preference order, sorted manually or by the settings, with SOON_DUE`() {
        val account = signUp()
        val dashboardId = activeDashboardId(account)
        // withNano(0) keeps the text to whole seconds. b is due in 2 days and c in 5, so only b
        // lands in SOON_DUE.
        val soon = LocalDateTime.now().plusDays(2).withNano(0).toString()
        val later = LocalDateTime.now().plusDays(5).withNano(0).toString()
        val b = createTodo(account, mapOf("title" to "b", "dueDate" to soon, "dashboardIds" to listOf(dashboardId)))
        createTodo(account, mapOf("title" to "c", "dueDate" to later, "dashboardIds" to listOf(dashboardId)))
        val a = createTodo(account, mapOf("title" to "a", "dashboardIds" to listOf(dashboardId)))
        // Creation order gives b 1, c 2, a 3. Moving a to 2 makes the manual order b, a, c.
        call(
            HttpMethod.PUT, "/api/drag-drop/tasks/update-sort-index", account.accessToken,
            mapOf("todoId" to a["todoId"], "newSortIndex" to 2, "categoryCode" to "CREATED", "activeDashboardId" to dashboardId)
        )
        // Display order 0 puts COMPLETED ahead of CREATED.
        call(HttpMethod.PUT, "/api/drag-drop/categories/display-order", account.accessToken,
            listOf(mapOf("categoryCode" to "COMPLETED", "newDisplayOrder" to 0)))
        // Hiding IN_PROGRESS drops its key. PENDING is hidden for a new account, as SettingsTest
        // shows.
        call(HttpMethod.PATCH, "/api/user/preferences/${account.userId}", account.accessToken,
            listOf(mapOf("categoryName" to "IN_PROGRESS", "visible" to false)))

        val manual = call(HttpMethod.GET, "/api/todos/categorized", account.accessToken).json["data"]
        // The field order of data is the board order: visible categories by display order, then
        // SOON_DUE last.
        assertEquals(listOf("COMPLETED", "CREATED", "SOON_DUE"), manual.fieldNames().asSequence().toList())
        assertEquals(listOf("b", "a", "c"), names(manual["CREATED"], "title"))
        assertEquals(listOf(b["todoId"].asLong()), manual["SOON_DUE"].map { it["todoId"].asLong() })

        // With manual sorting off, sortBacklog title_asc orders CREATED by title and ignores sort
        // indexes.
        call(HttpMethod.PATCH, "/api/user/settings/${account.userId}", account.accessToken,
            mapOf("sortManual" to false, "sortBacklog" to "title_asc"))
        val bySettings = call(HttpMethod.GET, "/api/todos/categorized", account.accessToken).json["data"]
        assertEquals(listOf("a", "b", "c"), names(bySettings["CREATED"], "title"))

        // The priority is cleared through the repository, so the row holds a null that no request
        // here sets.
        val withoutPriority = todoRepository.findById(a["todoId"].asLong()).get()
        withoutPriority.priority = null
        todoRepository.save(withoutPriority)
        call(HttpMethod.PATCH, "/api/user/settings/${account.userId}", account.accessToken, mapOf("sortBacklog" to "priority_asc"))
        val byPriority = call(HttpMethod.GET, "/api/todos/categorized", account.accessToken).json["data"]
        assertEquals("a", names(byPriority["CREATED"], "title").last())
    }

    @Test
    fun `update changes fields, adds and deletes files, and refuses another user's todo`() {
        val account = signUp()
        val other = signUp()
        val todo = createTodo(account, mapOf("title" to "Draft", "tags" to listOf("old")), "keep.txt" to "k".toByteArray(), "drop.txt" to "d".toByteArray())
        val dropId = call(HttpMethod.GET, "/api/todos/${todo["todoId"]}", account.accessToken)
            .json["files"].single { it["fileName"].asText() == "drop.txt" }["fileId"].asText()
        val theirs = createTodo(other, mapOf("title" to "Theirs"), "theirs.txt" to "t".toByteArray())["todoId"].asLong()
        // The other user's file id is read from the repository so it can be named in this user's
        // deleteFiles.
        val theirFileId = filesRepository.findByTodo_TodoId(theirs).single().fileId.toString()

        val updated = multipart(
            HttpMethod.PUT, "/api/todos/${todo["todoId"]}", account.accessToken,
            listOf("todo" to """{"title": "Final", "priority": "LOW", "tags": ["new"], "statusId": 1}""",
                "files" to ("add.txt" to "a".toByteArray()), "deleteFiles" to dropId, "deleteFiles" to theirFileId)
        )
        assertEquals(HttpStatus.OK, updated.status)
        val data = updated.json["data"]
        assertEquals("Final", data["title"].asText())
        assertEquals("Low", data["priority"].asText())
        // statusId 1 is IN_PROGRESS, and LOW comes back as Low.
        assertEquals("IN_PROGRESS", data["status"]["statusCode"].asText())
        // Tags are replaced, not merged, so old is gone.
        assertEquals(listOf("new"), data["tags"].map { it.asText() })
        assertEquals(listOf("add.txt", "keep.txt"), names(data["files"], "fileName").sorted())
        // The foreign file id in deleteFiles leaves the other user's file in place.
        assertEquals(1, filesRepository.findByTodo_TodoId(theirs).size)

        val refused = multipart(HttpMethod.PUT, "/api/todos/${todo["todoId"]}", other.accessToken, listOf("todo" to """{"title": "Mine now"}"""))
        assertEquals(HttpStatus.FORBIDDEN, refused.status)
    }

    @Test
    fun `delete removes the todo with its files, another user's answers 403`() {
        val account = signUp()
        val other = signUp()
        val todo = createTodo(account, mapOf("title" to "Old"), "a.txt" to "a".toByteArray())
        val todoId = todo["todoId"].asLong()
        createTodo(account, mapOf("title" to "Next"))
        repeat(2) { createTodo(other, mapOf("title" to "Theirs $it")) }

        // The refused delete comes first, and a 403 must not remove anything before the owner's
        // delete.
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.DELETE, "/api/todos/$todoId", other.accessToken).status)
        assertEquals(HttpStatus.OK, call(HttpMethod.DELETE, "/api/todos/$todoId", account.accessToken).status)
        val left = call(HttpMethod.GET, "/api/todos", account.accessToken).json
        // Old held sortIndex 1. After it goes, Next moves up from 2 to 1.
        assertEquals(mapOf("Next" to 1), left.associate { it["title"].asText() to it["sortIndex"].asInt() })
        assertEquals(listOf(1, 2), call(HttpMethod.GET, "/api/todos", other.accessToken).json.map { it["sortIndex"].asInt() }.sorted())
        assertTrue(filesRepository.findByTodo_TodoId(todoId).isEmpty())
    }
}
