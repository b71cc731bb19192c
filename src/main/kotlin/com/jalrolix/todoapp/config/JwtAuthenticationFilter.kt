/*
 * Runs once per request, before the request reaches later filters and handlers. It reads the
 * bearer header and asks TokenService for the token's subject and expiry. It then loads the
 * account through CustomUserDetailsService and stores an authenticated token in the
 * SecurityContextHolder for the rest of the request, then passes the request on down the chain.
 */
package com.jalrolix.todoapp.config

import com.jalrolix.todoapp.service.CustomUserDetailsService
import com.jalrolix.todoapp.service.TokenService
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

// Signs in the user of a valid, unexpired "Authorization: Bearer <token>"; other requests pass on untouched
@Component
class JwtAuthenticationFilter(
    private val userDetailsService: CustomUserDetailsService,
    private val tokenService: TokenService
) : OncePerRequestFilter() {

    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        filterChain: FilterChain
    ) {
        val authHeader: String? = request.getHeader("Authorization")
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ", so what remains is the token alone; a header of just
            // "Bearer " leaves an empty string.
            val jwtToken = authHeader.substring(7)
            val email = tokenService.extractUsername(jwtToken)
            // A request already authenticated earlier in the chain keeps its existing
            // authentication. A null subject or an expired token skips the account lookup, and the
            // request stays anonymous.
            if (email != null && SecurityContextHolder.getContext().authentication == null && !tokenService.isExpired(jwtToken)) {
                try {
                    val foundUser = userDetailsService.loadUserByUsername(email)
                    // Credentials are null because the token, not a password, proved identity; the
                    // three-argument constructor marks the token as authenticated.
                    val authToken = UsernamePasswordAuthenticationToken(foundUser, null, foundUser.authorities)
                    // Attaches request details such as the remote address and session id to the
                    // authentication.
                    authToken.details = WebAuthenticationDetailsSource().buildDetails(request)
                    SecurityContextHolder.getContext().authentication = authToken
                } catch (e: UsernameNotFoundException) {
                    // The account is gone: the request stays anonymous
                }
            }
        }
        // Reached whether or not a user was signed in, so this filter itself never rejects a
        // request.
        filterChain.doFilter(request, response)
    }
}
