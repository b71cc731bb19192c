package com.jalrolix.todoapp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class DashboardTest : ApiTest() {

    /**
     * The name travels as a query parameter, not in a body. The names used here are plain words
     * such as Work.
     */
    private fun createDashboard(account: Account, name: String) =
        call(HttpMethod.POST, "/api/dashboards?name=$name", account.accessToken)

    private fun dashboardIdsOf(account: Account, todoId: Long) =
        call(HttpMethod.GET, "/api/todos/$todoId", account.accessToken).json["dashboardIds"].map { it.asLong() }.toSet()

    @Test
    fun `dashboards are created once per name and read with their todos and totals`() {
        val account = signUp()
        val defaultId = activeDashboardId(account)
        val created = createDashboard(account, "Work")
        assertEquals(HttpStatus.OK, created.status)
        val workId = created.json["dashboardId"].asLong()
        // A second dashboard with the same name for the same user answers 400.
        assertEquals(HttpStatus.BAD_REQUEST, createDashboard(account, "Work").status)
        createTodo(account, mapOf("title" to "Shared", "dashboardIds" to listOf(defaultId, workId)))
        createTodo(account, mapOf("title" to "Work only", "dashboardIds" to listOf(workId)))

        val all = call(HttpMethod.GET, "/api/dashboards", account.accessToken).json
        // A todo written once already stands as its todoId (Todo's @JsonIdentityInfo)
        val titles = all.flatMap { it["tasks"] }.filter { it.isObject }.associate { it["todoId"].asLong() to it["title"].asText() }
        assertEquals(
            mapOf("Default" to setOf("Shared"), "Work" to setOf("Shared", "Work only")),
            all.associate { d -> d["name"].asText() to d["tasks"].map { titles[it.asLong()] ?: it["title"].asText() }.toSet() }
        )
        val totals = call(HttpMethod.GET, "/api/dashboards/only", account.accessToken).json
        // totalTasks counts the links of each dashboard. Shared counts on both, so Default has 1
        // and Work 2.
        assertEquals(mapOf("Default" to 1, "Work" to 2), totals.associate { it["name"].asText() to it["totalTasks"].asInt() })
        assertEquals("Work", call(HttpMethod.GET, "/api/dashboards/$workId", account.accessToken).json["name"].asText())
    }

    @Test
    fun `addTask puts the todo of the body on the named dashboards`() {
        val account = signUp()
        val defaultId = activeDashboardId(account)
        val workId = createDashboard(account, "Work").json["dashboardId"].asLong()
        val todoId = createTodo(account, mapOf("title" to "Move me", "dashboardIds" to listOf(defaultId)))["todoId"].asLong()
        val body = call(HttpMethod.GET, "/api/dashboards/$defaultId", account.accessToken).json["tasks"][0]

        val reply = call(HttpMethod.POST, "/api/dashboards/addTask?dashboardIds=$workId", account.accessToken, body)
        assertEquals(HttpStatus.OK, reply.status)
        assertEquals(todoId, reply.json["todoId"].asLong())
        // Only membership in Work is checked; whether the Default link stays is not asserted.
        assertEquals(true, workId in dashboardIdsOf(account, todoId))
    }

    @Test
    fun `rename saves a free name, a name in use or another user's dashboard answers 400`() {
        val account = signUp()
        val other = signUp()
        val workId = createDashboard(account, "Work").json["dashboardId"].asLong()
        val rename = { who: Account, name: String -> call(HttpMethod.PUT, "/api/dashboards/update/$workId", who.accessToken, mapOf("name" to name)) }

        val renamed = rename(account, "Office")
        assertEquals(HttpStatus.OK, renamed.status)
        assertEquals("Office", renamed.json["data"]["name"].asText())
        // Default already belongs to this user, so the name is in use.
        assertEquals(HttpStatus.BAD_REQUEST, rename(account, "Default").status)
        // A dashboard owned by someone else answers 400 here, not 403.
        assertEquals(HttpStatus.BAD_REQUEST, rename(other, "Mine").status)
    }

    @Test
    fun `both routes make a dashboard the active one`() {
        val account = signUp()
        val defaultId = activeDashboardId(account)
        val workId = createDashboard(account, "Work").json["dashboardId"].asLong()

        // The path-variable route and the query-parameter route below must both change what
        // activeDashboardId reports. Switching back to Default proves the second route too.
        assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/api/dashboards/active/$workId", account.accessToken).status)
        assertEquals(workId, activeDashboardId(account))
        assertEquals(
            HttpStatus.OK,
            call(HttpMethod.PUT, "/api/dashboards/update-active-dashboard?dashboardId=$defaultId", account.accessToken).status
        )
        assertEquals(defaultId, activeDashboardId(account))
    }

    @Test
    fun `deleting a dashboard deletes its lone todos and unlinks the shared ones`() {
        val account = signUp()
        val defaultId = activeDashboardId(account)
        val workId = createDashboard(account, "Work").json["dashboardId"].asLong()
        val shared = createTodo(account, mapOf("title" to "Shared", "dashboardIds" to listOf(defaultId, workId)))["todoId"].asLong()
        createTodo(account, mapOf("title" to "Lone", "dashboardIds" to listOf(workId)), "a.txt" to "a".toByteArray())

        assertEquals(HttpStatus.OK, call(HttpMethod.DELETE, "/api/dashboards/delete/$workId", account.accessToken).status)
        val remaining = call(HttpMethod.GET, "/api/todos", account.accessToken).json
        // Lone, linked only to Work, is gone, while Shared survives.
        assertEquals(listOf("Shared"), remaining.map { it["title"].asText() })
        assertEquals(setOf(defaultId), dashboardIdsOf(account, shared))
        assertEquals(listOf("Default"), call(HttpMethod.GET, "/api/dashboards/only", account.accessToken).json.map { it["name"].asText() })
    }
}
