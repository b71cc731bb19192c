package com.jalrolix.todoapp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class DragDropTest : ApiTest() {

    // title -> sortIndex of each column
    private fun columns(account: Account): Map<String, Map<String, Int>> =
        call(HttpMethod.GET, "/api/todos", account.accessToken).json
            .groupBy { it["status"]["statusCode"].asText() }
            .mapValues { (_, todos) -> todos.associate { it["title"].asText() to it["sortIndex"].asInt() } }

    private fun createColumn(account: Account, dashboardId: Long, statusId: Int, vararg titles: String) =
        titles.map { createTodo(account, mapOf("title" to it, "statusId" to statusId, "dashboardIds" to listOf(dashboardId))) }

    @Test
    fun `reordering within a column numbers it 1 to n with the todo at its new index`() {
        val account = signUp()
        val dashboardId = activeDashboardId(account)
        val (_, _, c) = createColumn(account, dashboardId, 7, "a", "b", "c")

        val reply = call(
            HttpMethod.PUT, "/api/drag-drop/tasks/update-sort-index", account.accessToken,
            mapOf("todoId" to c["todoId"], "newSortIndex" to 1, "categoryCode" to "CREATED", "activeDashboardId" to dashboardId)
        )
        assertEquals(HttpStatus.OK, reply.status)
        // c moves from 3 to 1 and the others shift down: a goes from 1 to 2, and b from 2 to 3.
        assertEquals(mapOf("c" to 1, "a" to 2, "b" to 3), columns(account)["CREATED"])
    }

    @Test
    fun `moving to another column sets the status, places the todo at its index and renumbers both columns`() {
        val account = signUp()
        val dashboardId = activeDashboardId(account)
        // b starts at index 2 of CREATED, while d and e take 1 and 2 in the other column.
        val (_, b, _) = createColumn(account, dashboardId, 7, "a", "b", "c")
        createColumn(account, dashboardId, 1, "d", "e")

        val reply = call(
            HttpMethod.POST, "/api/drag-drop/tasks/move", account.accessToken,
            mapOf("todoId" to b["todoId"], "newSortIndex" to 1, "categoryCode" to "IN_PROGRESS", "activeDashboardId" to dashboardId)
        )
        assertEquals(HttpStatus.OK, reply.status)
        val columns = columns(account)
        // The gap b leaves closes, so c goes from 3 to 2. In IN_PROGRESS, d and e shift to 2 and 3
        // below b.
        assertEquals(mapOf("a" to 1, "c" to 2), columns["CREATED"])
        assertEquals(mapOf("b" to 1, "d" to 2, "e" to 3), columns["IN_PROGRESS"])
    }
}
