/*
 * Exposes two POST endpoints under /api/auth that pass the request body to AuthenticationService:
 * the base path exchanges an AuthenticationRequest for an AuthenticationResponse, and /refresh
 * forwards only the token field of a RefreshTokenRequest. The service builds the whole
 * ResponseEntity, status included, so the controller adds no checks or mapping of its own.
 */
package com.jalrolix.todoapp.controller.auth

import com.jalrolix.todoapp.controller.RefreshTokenRequest
import com.jalrolix.todoapp.controller.user.ApiResponse
import com.jalrolix.todoapp.service.AuthenticationService
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/auth")
@CrossOrigin("*")
class AuthController(
    private val authenticationService: AuthenticationService
) {

    @PostMapping
    fun authenticate(@RequestBody authRequest: AuthenticationRequest): ResponseEntity<ApiResponse<AuthenticationResponse>> {
        return authenticationService.authentication(authRequest)
    }

    @PostMapping("/refresh")
    fun refreshAccessToken(@RequestBody request: RefreshTokenRequest): ResponseEntity<ApiResponse<AuthenticationResponse>> {
        // Only the token string reaches the service; any other fields of the request body are
        // dropped here.
        return authenticationService.refreshAccessToken(request.token)
    }
}
