/*
 * Exercises the per-user settings and category preference endpoints, plus the drag-drop endpoint
 * that stores category display order. Settings and preferences are keyed by the user id in the
 * path. A patch changes only the keys it names, and unknown keys or categories answer 400. Display
 * order written by one endpoint is read back through the preferences one.
 */
package com.jalrolix.todoapp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class SettingsTest : ApiTest() {

    @Test
    fun `settings patch saves known keys, answers 400 with the valid keys for an unknown one and refuses another user`() {
        val account = signUp()
        val other = signUp()
        val path = "/api/user/settings/${account.userId}"

        // This patch names two keys, so other settings must keep their values.
        val patched = call(HttpMethod.PATCH, path, account.accessToken, mapOf("timeZone" to "Asia/Tokyo", "sortManual" to false))
        assertEquals(HttpStatus.OK, patched.status)
        val settings = call(HttpMethod.GET, path, account.accessToken)
        assertEquals("Asia/Tokyo", settings.json["timeZone"].asText())
        assertEquals(false, settings.json["sortManual"].asBoolean())
        // language was not in the patch, so it stays at the sign-up value en.
        assertEquals("en", settings.json["language"].asText())

        val unknown = call(HttpMethod.PATCH, path, account.accessToken, mapOf("colour" to "red"))
        assertEquals(HttpStatus.BAD_REQUEST, unknown.status)
        // For an unknown key, the data field lists the accepted keys; only limitTasks is checked
        // for.
        assertTrue(unknown.json["data"].any { it.asText() == "limitTasks" })

        // The token's user differs from the path's user, so both reading and writing answer 403.
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.GET, "/api/user/settings/${other.userId}", account.accessToken).status)
        assertEquals(
            HttpStatus.FORBIDDEN,
            call(HttpMethod.PATCH, "/api/user/settings/${other.userId}", account.accessToken, mapOf("language" to "no")).status
        )
    }

    @Test
    fun `preferences patch saves visibility and answers 400 for an unknown category`() {
        val account = signUp()
        val path = "/api/user/preferences/${account.userId}"
        val visible = { call(HttpMethod.GET, path, account.accessToken).json.associate { it["categoryName"].asText() to it["visible"].asBoolean() } }
        // A new account starts with PENDING hidden.
        assertEquals(false, visible()["PENDING"])

        val patched = call(HttpMethod.PATCH, path, account.accessToken, listOf(mapOf("categoryName" to "PENDING", "visible" to true)))
        assertEquals(HttpStatus.OK, patched.status)
        assertEquals(true, visible()["PENDING"])

        assertEquals(
            HttpStatus.BAD_REQUEST,
            call(HttpMethod.PATCH, path, account.accessToken, listOf(mapOf("categoryName" to "SOMEDAY", "visible" to true))).status
        )
    }

    @Test
    fun `category display order is saved, an empty list or unknown category answers 400`() {
        val account = signUp()
        val path = "/api/drag-drop/categories/display-order"

        // A partial list is accepted, and orders need not be consecutive, as 1 and 3 show.
        val saved = call(
            HttpMethod.PUT, path, account.accessToken,
            listOf(mapOf("categoryCode" to "COMPLETED", "newDisplayOrder" to 1), mapOf("categoryCode" to "CREATED", "newDisplayOrder" to 3))
        )
        assertEquals(HttpStatus.OK, saved.status)
        val orders = call(HttpMethod.GET, "/api/user/preferences/${account.userId}", account.accessToken)
            .json.associate { it["categoryName"].asText() to it["displayOrder"].asInt() }
        assertEquals(1, orders["COMPLETED"])
        assertEquals(3, orders["CREATED"])

        // An empty list answers 400 rather than being accepted as a no-op.
        assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.PUT, path, account.accessToken, emptyList<Any>()).status)
        assertEquals(
            HttpStatus.BAD_REQUEST,
            call(HttpMethod.PUT, path, account.accessToken, listOf(mapOf("categoryCode" to "SOMEDAY", "newDisplayOrder" to 1))).status
        )
    }
}
