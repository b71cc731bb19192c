/*
 * Reads the current request's user id straight from its bearer token claims, without using the
 * security context, and turns any missing piece into a 401 response.
 */
package com.jalrolix.todoapp.utilities

import com.jalrolix.todoapp.service.TokenService
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import org.springframework.web.server.ResponseStatusException

@Component
class AuthenticationHelper(
    private val tokenService: TokenService
) {

    // The userId claim of the current request's bearer token
    fun extractUserId(): Long {
        // currentRequestAttributes throws IllegalStateException when called outside a
        // request-bound thread.
        val request = (RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes).request
        // removePrefix leaves a header without "Bearer " unchanged, so that raw value is still
        // passed to extractClaims.
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        // The claim is accepted as any Number, so an Integer or Long claim of 42 both give 42L. A
        // missing header, null claims, an absent claim or a non-numeric claim all end in the 401.
        val userId = token?.let { tokenService.extractClaims(it)?.get("userId") as? Number }
            ?: throw ResponseStatusException(HttpStatus.UNAUTHORIZED, "No valid token found")
        return userId.toLong()
    }
}
