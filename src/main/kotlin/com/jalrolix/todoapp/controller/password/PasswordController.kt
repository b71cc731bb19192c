/*
 * Serves four POST endpoints under /api/user for forgetting, resetting, changing and checking a
 * password. Forgot-password finds the user by email, makes a random UUID token, and has
 * EmailService store and mail it. Reset-password later looks that token up, rejects a new password
 * equal to the stored one, and, if the token has not expired, saves the BCrypt hash and deletes
 * the token. The two remaining endpoints first compare the body's userId with the one
 * AuthenticationHelper extracts, then load the user and verify the current password with a new
 * BCryptPasswordEncoder.
 */
package com.jalrolix.todoapp.controller.password

import com.jalrolix.todoapp.controller.user.ApiResponse
import com.jalrolix.todoapp.model.PasswordResetToken
import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.repository.PasswordResetTokenRepository
import com.jalrolix.todoapp.repository.UserRepository
import com.jalrolix.todoapp.service.EmailService
import com.jalrolix.todoapp.service.UserService
import com.jalrolix.todoapp.utilities.AuthenticationHelper
import java.time.Instant
import java.util.UUID
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/user")
@CrossOrigin(origins = ["*"])
class PasswordController(
    private val emailService: EmailService,
    private val userRepository: UserRepository,
    private val passwordResetTokenRepository: PasswordResetTokenRepository,
    private val userService: UserService,
    private val authHelper: AuthenticationHelper,
) {

    @PostMapping("/forgot-password")
    fun forgotUserPassword(
        @RequestBody request: ForgotPasswordRequest
    ) : ResponseEntity<Any> {
        val user: User? = userRepository.findByEmail(request.email)
        // If findByEmail returns null, the let block is skipped and the elvis branch returns 400.
        // Otherwise the one token string goes to both the store call and the mail call, so the
        // stored token matches the one in the email.
        return user?.let{
            val token = UUID.randomUUID().toString()
            emailService.createPasswordResetTokenForUser(it, token)
            emailService.sendPasswordResetEmail(user = it, token = token)
            ResponseEntity.ok("Password reset link has been sent to your email.")
        } ?: ResponseEntity.badRequest().body("Email address not found.")
    }

    @PostMapping("/reset-password")
    fun resetUserPassword(
        @RequestBody request: ResetPasswordRequest
    ): ResponseEntity<Any> {
        // Any token not in the repository returns 400 with this message, including one removed by
        // an earlier successful reset.
        val resetToken: PasswordResetToken = passwordResetTokenRepository.findByToken(request.token)
            ?: return ResponseEntity.badRequest().body("Password has already been reset.")

        val passwordEncoder = BCryptPasswordEncoder()
        val currentEncodedPassword = resetToken.user.password
        val newRawPassword = request.newPassword

        // Check if the new password matches the current password
        if (passwordEncoder.matches(newRawPassword, currentEncodedPassword)) {
            return ResponseEntity.badRequest().body("You cannot use the same password.")
        }

        // The token is valid only while expiryDate is strictly later than now; an expired token is
        // left in the repository on this path.
        if(resetToken.expiryDate.isAfter(Instant.now())) {

            val user = resetToken.user
            // encode adds a new random salt on each call, so the stored hash changes even for
            // equal input.
            user.password = passwordEncoder.encode(newRawPassword)
            userRepository.save(user)

            // Remove the reset token after successfully updating the password
            passwordResetTokenRepository.deleteById(resetToken.id)

            return ResponseEntity.ok("Your password has been successfully reset.")
        } else {
            return ResponseEntity.badRequest().body("Invalid or expired token.")
        }
    }

    @PostMapping("/update-current-password", consumes = ["application/json"])
    fun updateCurrentUserPassword(
        @RequestBody request: UpdateCurrentPasswordRequest
    ): ResponseEntity<ApiResponse<Any>> {
        // A userId in the body that differs from the id extracted for the current request gets 403
        // before any user lookup.
        if (request.userId != authHelper.extractUserId()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(ApiResponse(false, "Unauthorized access"))
        }
        val user: User = userRepository.findByUserId(request.userId)
            ?: return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                ApiResponse(success = false, message = "User not found.")
            )

        val passwordEncoder = BCryptPasswordEncoder()

        // Check if the current password does not match
        if (!passwordEncoder.matches(request.currentPassword, user.password)) {
            println("\n\nCurrent password is incorrect.")
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(
                ApiResponse(success = false, message = "Current password is incorrect.", data = null)
            )
        }

        // Check if the new password matches the current password
        if (passwordEncoder.matches(request.newPassword, user.password)) {
            println("\n\nYou cannot use the same password.")
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                ApiResponse(success = false, message = "You cannot use the same password.", data = null)
            )
        }

        // At this point, we're sure that the current password matches and the new password is different from the current one.
        // Update to the new password.
        println("\n\nPassword updated successfully.")
        user.password = passwordEncoder.encode(request.newPassword)
        userRepository.save(user)
        // Runs after the save with the same userId, so the timestamp update follows the stored
        // password change.
        userService.updateUserUpdatedAtNow(userId = user.userId)

        return ResponseEntity.ok(ApiResponse(success = true, message = "Your password has been successfully updated.", data = null))
    }

    @PostMapping("/password-match", consumes = ["application/json"])
    fun checkPasswordMatch(
        @RequestBody request: PasswordMatchRequest
    ): ResponseEntity<Void> {
        // Uses the same guard and lookup as the update endpoint, but every reply is status only:
        // 403, 404, 401 or 200.
        if (request.userId != authHelper.extractUserId()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }
        val user: User = userRepository.findByUserId(request.userId)
            ?: return ResponseEntity.status(HttpStatus.NOT_FOUND).build()

        val passwordEncoder = BCryptPasswordEncoder()

        // Check if the current password does not match
        if (!passwordEncoder.matches(request.currentPassword, user.password)) {
            println("\n\nCurrent password is incorrect.")
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build()
        }

        // At this point, we're sure that the current password matches.
        return ResponseEntity.ok().build()
    }
}
