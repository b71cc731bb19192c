/*
 * Issues and rotates JWT access and refresh tokens. authentication checks credentials through the
 * AuthenticationManager, then loads the user's details and extra claims, builds both tokens and
 * stores the refresh token with its user. refreshAccessToken reads the email from a refresh token
 * and issues and stores a fresh pair only if that token is unexpired and stored for the same user.
 * Both tokens carry the same claims and differ only in their lifetime from JwtProperties. Failures
 * the code checks for come back as 401 responses with an ApiResponse body.
 */
package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.controller.auth.AuthenticationRequest
import com.jalrolix.todoapp.controller.auth.AuthenticationResponse
import com.jalrolix.todoapp.controller.user.ApiResponse
import com.jalrolix.todoapp.repository.RefreshTokenRepository
import java.util.Date
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.stereotype.Service
import JwtProperties

@Service
class AuthenticationService(
    private val authManager: AuthenticationManager,
    private val userDetailsService: CustomUserDetailsService,
    private val tokenService: TokenService,
    private val jwtProperties: JwtProperties,
    private val refreshTokenRepository: RefreshTokenRepository
) {
    fun authentication(authRequest: AuthenticationRequest): ResponseEntity<ApiResponse<AuthenticationResponse>> {
        try {
            // authenticate throws an AuthenticationException on bad credentials, so no token is
            // built unless this passes; the catch below turns that into a 401.
            authManager.authenticate(
                UsernamePasswordAuthenticationToken(
                    authRequest.email, authRequest.password
                )
            )
            val user = userDetailsService.loadUserByUsername(authRequest.email)
            val additionalClaimsForJWTuser = userDetailsService.loadJWTuser(authRequest.email)
            val accessToken = generateAccessToken(user, additionalClaimsForJWTuser)
            val refreshToken = generateRefreshToken(user, additionalClaimsForJWTuser)
            // Stores the refresh token paired with its user, the pairing refreshAccessToken later
            // compares against through findUserDetailsByToken.
            refreshTokenRepository.save(refreshToken, user)
            return ResponseEntity.ok(
                ApiResponse(true, "Successfully logged in", AuthenticationResponse(accessToken, refreshToken))
            )
        } catch (e: AuthenticationException) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(ApiResponse(false, "Authentication failed: ${e.message}", null))
        }
    }

    fun refreshAccessToken(token: String): ResponseEntity<ApiResponse<AuthenticationResponse>> {
        // A null email from extractUsername skips the block and falls to the elvis branch, which
        // answers 401.
        return tokenService.extractUsername(token)?.let {email ->
            val currentUserDetails = userDetailsService.loadUserByUsername(email)
            val additionalClaimsArgJWTuser = userDetailsService.loadJWTuser(email)
            val refreshTokenUserDetails = refreshTokenRepository.findUserDetailsByToken(token)
            // A token the repository does not know gives a null username, so the comparison fails
            // and the request is refused with the same expired-tokens message.
            if (!this.tokenService.isExpired(token) && currentUserDetails.username == refreshTokenUserDetails?.username) {

                val newAccessToken = generateAccessToken(currentUserDetails, additionalClaimsArgJWTuser)
                val newRefreshToken = generateRefreshToken(currentUserDetails, additionalClaimsArgJWTuser)
                // Saves the rotated refresh token so a later refresh can find its owner.
                refreshTokenRepository.save(newRefreshToken, currentUserDetails)

                return ResponseEntity.ok(
                    ApiResponse(true, "Successfully refreshed tokens", AuthenticationResponse(newAccessToken, newRefreshToken))
                )
            }
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(ApiResponse(false, "Authentication failed: Tokens expired.", null))
        } ?: ResponseEntity.status(HttpStatus.UNAUTHORIZED)
            .body(ApiResponse(false, "Authentication failed: Email extraction failed", null))
    }

    private fun generateAccessToken(user: UserDetails, additionalValues: Map<String, Any>): String {
        // The lifetime is added to the current epoch milliseconds; for example, 3600000 gives an
        // expiry one hour from now.
        val accessTokenExpiration = jwtProperties.accessTokenExpiration
        return tokenService.generate(
            userDetails = user,
            expirationDate = Date(System.currentTimeMillis() + accessTokenExpiration),
            additionalClaims = additionalValues
        )
    }

    private fun generateRefreshToken(user: UserDetails, additionalValues: Map<String, Any>): String {
        // Built the same way as the access token, differing only in the lifetime read from
        // refreshTokenExpiration.
        val refreshTokenExpiration = jwtProperties.refreshTokenExpiration
        return tokenService.generate(
            userDetails = user,
            expirationDate = Date(System.currentTimeMillis() + refreshTokenExpiration),
            additionalClaims = additionalValues
        )
    }
}
