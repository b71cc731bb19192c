/*
 * Runs the account endpoints end to end through the ApiTest helpers. Each test signs up fresh
 * accounts with random e-mails, so tests never share a user or a mailbox. The results are checked
 * both through HTTP replies and by reading the repositories directly.
 */
package com.jalrolix.todoapp

import com.jalrolix.todoapp.repository.DashboardRepository
import com.jalrolix.todoapp.repository.TodoRepository
import com.jalrolix.todoapp.repository.UserPreferenceRepository
import com.jalrolix.todoapp.repository.UserRepository
import com.jalrolix.todoapp.repository.UserSettingsRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class AccountTest : ApiTest() {

    @Autowired
    lateinit var userRepository: UserRepository

    @Autowired
    lateinit var dashboardRepository: DashboardRepository

    @Autowired
    lateinit var userSettingsRepository: UserSettingsRepository

    @Autowired
    lateinit var userPreferenceRepository: UserPreferenceRepository

    @Autowired
    lateinit var todoRepository: TodoRepository

    @Test
    fun `sign up saves the user with a default dashboard, settings and preferences and sends the welcome mail`() {
        val account = signUp()

        // The !! makes the test fail at once if sign-up created no default dashboard.
        val dashboard = dashboardRepository.findByUserIdAndIsDefault(account.userId, true)!!
        assertEquals("Default", dashboard.name)
        // The active dashboard starts as the default one. Settings are looked up by the user's id.
        assertEquals(dashboard.dashboardId, userSettingsRepository.findById(account.userId).get().activeDashboardId)
        // Sign-up must create exactly one preference per status code: seven codes in all.
        assertEquals(
            setOf("CREATED", "IN_PROGRESS", "COMPLETED", "PENDING", "ON_HOLD", "CANCELLED", "DELETED"),
            userPreferenceRepository.findByUserId(account.userId).map { it.categoryName }.toSet()
        )
        // A $ before a digit is no template in Kotlin, so this checks the literal BCrypt prefix
        // and proves the stored password is not the raw one.
        assertTrue(userRepository.findByEmail(account.email)!!.password.startsWith("$2a$"))
        // Comparing the whole list also proves that exactly one mail reached this fresh address.
        assertEquals(listOf("🎉 Welcome to TaskBuddy"), mailsTo(account.email).map { it.first })

        // Signs up again with the same e-mail. The other fields vary, but the request must still
        // be refused.
        val again = call(
            HttpMethod.POST, "/api/user",
            body = mapOf("email" to account.email, "password" to "x", "firstName" to "A", "lastName" to "B")
        )
        assertEquals(HttpStatus.BAD_REQUEST, again.status)
        assertEquals("Email already registered", again.json["message"].asText())
    }

    @Test
    fun `the current user answers by both routes with settings and the default picture`() {
        val account = signUp()

        // Both the bare route and the id route must answer the same user with settings and the
        // default picture.
        listOf("/api/user", "/api/user/${account.userId}").forEach { path ->
            val user = call(HttpMethod.GET, path, account.accessToken)
            assertEquals(HttpStatus.OK, user.status)
            assertEquals(account.email, user.json["email"].asText())
            assertEquals("UTC", user.json["userSettings"]["timeZone"].asText())
            assertTrue(user.json["userSettings"]["activeDashboardId"].asLong() > 0)
            // With no picture uploaded, the reply holds a URL ending in the default image path.
            assertTrue(user.json["profilePicture"].asText().endsWith("/todo-service/profilepictures/default.png"))
        }

        val settings = userSettingsRepository.findById(account.userId).get()
        // Clearing activeDashboardId checks that the user route still answers 200 without an
        // active dashboard.
        settings.activeDashboardId = null
        userSettingsRepository.save(settings)
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/user/${account.userId}", account.accessToken).status)
    }

    @Test
    fun `update changes the user, refuses another user's id with 403 and a taken e-mail with 409`() {
        val account = signUp()
        val other = signUp()

        // The body is partial: only the first name and the password change.
        val updated = call(
            HttpMethod.PUT, "/api/user/${account.userId}", account.accessToken,
            mapOf("firstName" to "Grace", "password" to "second-secret")
        )
        assertEquals(HttpStatus.OK, updated.status)
        assertEquals("Grace", updated.json["data"]["firstName"].asText())
        // Signing in with the new password shows the update stored a usable password.
        assertEquals(HttpStatus.OK, signIn(account.email, "second-secret").status)

        assertEquals(
            HttpStatus.FORBIDDEN,
            call(HttpMethod.PUT, "/api/user/${other.userId}", account.accessToken, mapOf("firstName" to "X")).status
        )
        // The caller's own id with another user's e-mail must answer 409.
        assertEquals(
            HttpStatus.CONFLICT,
            call(HttpMethod.PUT, "/api/user/${account.userId}", account.accessToken, mapOf("email" to other.email)).status
        )
    }

    @Test
    fun `deleting the account after a refresh removes its data, sends the goodbye mail and ends sign-in`() {
        val account = signUp()
        Thread.sleep(1100) // a new expiry second, so the refresh answers new tokens
        val refreshed = call(HttpMethod.POST, "/api/auth/refresh", body = mapOf("token" to account.refreshToken)).json["data"]
        val token = refreshed["accessToken"].asText()
        // A reset request made before deletion, so the account is removed while that request
        // exists.
        call(HttpMethod.POST, "/api/user/forgot-password", body = mapOf("email" to account.email))
        createTodo(account.copy(accessToken = token), mapOf("title" to "Last"), "note.txt" to "bye".toByteArray())

        // The account to delete is taken from the token alone; the path names no user id.
        val deleted = call(HttpMethod.DELETE, "/api/user", token)
        assertEquals(HttpStatus.OK, deleted.status)
        assertEquals("User deleted successfully", deleted.json["message"].asText())

        assertNull(userRepository.findByEmail(account.email))
        assertTrue(todoRepository.findByUserId(account.userId).isEmpty())
        assertTrue(dashboardRepository.findByUserId(account.userId).isEmpty())
        assertTrue(userSettingsRepository.findById(account.userId).isEmpty)
        assertTrue(userPreferenceRepository.findByUserId(account.userId).isEmpty())
        // "Ada" is the first name signUp always registers, so the goodbye mail must greet it.
        assertTrue(mailsTo(account.email).any { it.first == "👋 Goodbye from TaskBuddy" && "Ada" in it.second })
        assertEquals(HttpStatus.UNAUTHORIZED, signIn(account.email, account.password).status)
    }

    @Test
    fun `forgot password mails a reset link whose token resets the password once`() {
        val account = signUp()
        // An address with no account answers 400.
        assertEquals(
            HttpStatus.BAD_REQUEST,
            call(HttpMethod.POST, "/api/user/forgot-password", body = mapOf("email" to "nobody@example.com")).status
        )

        assertEquals(
            HttpStatus.OK,
            call(HttpMethod.POST, "/api/user/forgot-password", body = mapOf("email" to account.email)).status
        )
        val mail = mailsTo(account.email).single { it.first == "🔑 Reset your TaskBuddy password" }
        // Takes the token after "reset-password?token=" in the mail text; the !! fails the test if
        // the link is missing.
        val token = Regex("reset-password\\?token=([0-9a-f-]+)").find(mail.second)!!.groupValues[1]

        val reset = { password: String ->
            call(HttpMethod.POST, "/api/user/reset-password", body = mapOf("token" to token, "newPassword" to password)).status
        }
        // Reusing the current password is refused, and the token stays usable for the next call.
        assertEquals(HttpStatus.BAD_REQUEST, reset(account.password))
        assertEquals(HttpStatus.OK, reset("second-secret"))
        assertEquals(HttpStatus.OK, signIn(account.email, "second-secret").status)
        assertEquals(HttpStatus.UNAUTHORIZED, signIn(account.email, account.password).status)
        // The token has already been used once, so a second reset is refused.
        assertEquals(HttpStatus.BAD_REQUEST, reset("third-secret"))
    }

    @Test
    fun `change password needs the current one and a different new one, and only for the caller`() {
        val account = signUp()
        val other = signUp()
        // Always sends the first account's access token; only the userId in the body varies.
        val change = { current: String, new: String, userId: Long ->
            call(
                HttpMethod.POST, "/api/user/update-current-password", account.accessToken,
                mapOf("userId" to userId, "currentPassword" to current, "newPassword" to new)
            ).status
        }

        assertEquals(HttpStatus.FORBIDDEN, change(other.password, "second-secret", other.userId))
        // After the refused change, the other user can still sign in with the old password.
        assertEquals(HttpStatus.OK, signIn(other.email, other.password).status)

        assertEquals(HttpStatus.UNAUTHORIZED, change("wrong-secret", "second-secret", account.userId))
        // A new password equal to the current one is refused even though the current one is right.
        assertEquals(HttpStatus.BAD_REQUEST, change(account.password, account.password, account.userId))
        assertEquals(HttpStatus.OK, change(account.password, "second-secret", account.userId))
        assertEquals(HttpStatus.OK, signIn(account.email, "second-secret").status)
    }

    @Test
    fun `password match answers 200 for the current password, 401 otherwise and 403 for another user`() {
        val account = signUp()
        val other = signUp()
        val match = { password: String, userId: Long ->
            call(
                HttpMethod.POST, "/api/user/password-match", account.accessToken,
                mapOf("userId" to userId, "currentPassword" to password)
            ).status
        }

        assertEquals(HttpStatus.OK, match(account.password, account.userId))
        assertEquals(HttpStatus.UNAUTHORIZED, match("wrong-secret", account.userId))
        // Naming another user's id answers 403 even with that user's correct password.
        assertEquals(HttpStatus.FORBIDDEN, match(other.password, other.userId))
    }
}
