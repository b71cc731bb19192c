/*
 * Drives sign-in, token refresh and token checks through the HTTP helpers of ApiTest, reading the
 * JWTs the server answers without verifying them. Claims are read by base64url-decoding the middle
 * segment of a token. Refresh is chained so that each answer's refresh token feeds the next call.
 * Tokens minted directly by TokenService, or signed with a foreign key, probe which tokens the
 * server refuses.
 */
package com.jalrolix.todoapp

import com.jalrolix.todoapp.service.TokenService
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.util.Base64
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.security.core.userdetails.User

class AuthTest : ApiTest() {

    @Autowired
    lateinit var tokenService: TokenService

    @Test
    fun `sign in answers tokens carrying the user's claims, a wrong password answers 401`() {
        val account = signUp()

        val reply = signIn(account.email, account.password)
        assertEquals(HttpStatus.OK, reply.status)
        // A JWT is header.payload.signature. The second segment is base64url-encoded JSON holding
        // the claims, so it can be read without the signing key.
        val payload = reply.json["data"]["accessToken"].asText().split(".")[1]
        val claims = mapper.readTree(Base64.getUrlDecoder().decode(payload))
        assertEquals(account.email, claims["sub"].asText())
        assertEquals(account.email, claims["email"].asText())
        assertEquals(account.userId, claims["userId"].asLong())
        assertEquals("Ada", claims["firstName"].asText())
        assertEquals("Lovelace", claims["lastName"].asText())
        assertEquals("en", claims["locale"].asText())
        assertEquals("UTC", claims["timeZone"].asText())
        val refreshClaims = mapper.readTree(Base64.getUrlDecoder().decode(reply.json["data"]["refreshToken"].asText().split(".")[1]))
        // Both tokens are minted in the same request, so their exp claims differ by the gap
        // between the two configured lifetimes: 86400 - 3600 = 82800 seconds. The 2 seconds of
        // slack allow for the clock ticking between the two.
        assertEquals(86400.0 - 3600, (refreshClaims["exp"].asLong() - claims["exp"].asLong()).toDouble(), 2.0) // jwt.*-token-expiration

        // A known email with a bad password and an unknown email both answer 401, so the reply
        // does not tell which part was wrong.
        assertEquals(HttpStatus.UNAUTHORIZED, signIn(account.email, "wrong-secret").status)
        assertEquals(HttpStatus.UNAUTHORIZED, signIn("nobody@example.com", "wrong-secret").status)
    }

    @Test
    fun `the refresh token each refresh answers works for the next one, unknown and expired ones answer 401`() {
        val account = signUp()

        var refreshToken = account.refreshToken
        repeat(2) {
            // JWT exp is in whole seconds, and within one second identical claims would give a
            // byte-equal token, failing the assertNotEquals below.
            Thread.sleep(1100) // a new expiry second, so each answer holds new tokens
            val reply = call(HttpMethod.POST, "/api/auth/refresh", body = mapOf("token" to refreshToken))
            assertEquals(HttpStatus.OK, reply.status)
            assertNotEquals(refreshToken, reply.json["data"]["refreshToken"].asText())
            refreshToken = reply.json["data"]["refreshToken"].asText()
            val accessToken = reply.json["data"]["accessToken"].asText()
            // Each refreshed access token must itself be accepted by a protected endpoint.
            assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/user", accessToken).status)
        }

        assertEquals(
            HttpStatus.UNAUTHORIZED,
            call(HttpMethod.POST, "/api/auth/refresh", body = mapOf("token" to "not-a-token")).status
        )
        // A bare Spring Security user is enough for TokenService.generate here. The password is
        // never checked.
        val user = User.withUsername(account.email).password("-").build()
        // This token is signed with the service's own key and still unexpired, yet it was never
        // answered by sign-in or refresh. The expected 401 shows that refresh asks for more than a
        // valid signature.
        val neverHandedOut = tokenService.generate(user, Date(System.currentTimeMillis() + 60_000), mapOf("userId" to account.userId))
        // Its expiry is one minute in the past, so the date alone makes it invalid.
        val expired = tokenService.generate(user, Date(System.currentTimeMillis() - 60_000), mapOf("userId" to account.userId))
        listOf(neverHandedOut, expired).forEach {
            assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "/api/auth/refresh", body = mapOf("token" to it)).status)
        }
    }

    @Test
    fun `a call with the access token passes, without a valid one it is refused`() {
        val account = signUp()

        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/todos", account.accessToken).status)
        // With no token at all the answer is 403, not the 401 that refresh gives.
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.GET, "/api/todos").status)
        // No expiration is set, so the signing key is the only thing wrong with this token.
        val signedElsewhere = Jwts.builder().subject(account.email).claim("userId", account.userId)
            .signWith(Keys.hmacShaKeyFor("another-key-that-this-program-never-signs-with".toByteArray())).compact()
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.GET, "/api/todos", signedElsewhere).status)
    }
}
