package com.jalrolix.todoapp.controller.password

import com.jalrolix.todoapp.repository.PasswordResetTokenRepository
import com.jalrolix.todoapp.repository.UserRepository
import com.jalrolix.todoapp.service.EmailService
import org.springframework.http.ResponseEntity
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import java.time.Instant
import java.util.UUID

@RestController
@RequestMapping("/api/user")
@CrossOrigin(
    "*"
)
class PasswordController(
    private val emailService: EmailService,
    private val userRepository: UserRepository,
    private val passwordResetTokenRepository: PasswordResetTokenRepository,
) {
    @PostMapping("/forgot-password")
    fun forgotUserPassword(@RequestBody request: ForgotPasswordRequest): ResponseEntity<Any> {
        val email = request.email
        val reply = userRepository.findByEmail(email)?.let { user ->
            val token = UUID.randomUUID().toString()
            emailService.createPasswordResetTokenForUser(user, token)
            emailService.sendPasswordResetEmail(user, token)

            return@let ResponseEntity.ok("Password reset link has been sent to your email.")
        } ?: ResponseEntity.badRequest().body("Email address not found.")

        return reply
    }

    @PostMapping("/reset-password")
    fun resetUserPassword(@RequestBody request: ResetPasswordRequest): ResponseEntity<Any> {
        val token = request.token
        val tokenResult = passwordResetTokenRepository.findByToken(token)
            ?: return ResponseEntity.badRequest().body("Password has already been reset.")

        val verificationResult = tokenResult

        val passwordEncoder = BCryptPasswordEncoder()
        val currentUserPassword = verificationResult.user.password
        val comparePassword = passwordEncoder.matches(request.newPassword, currentUserPassword)
        if (comparePassword) {
            return ResponseEntity.badRequest().body("You cannot use the same password.")
        } else if (verificationResult.expiryDate.isAfter(Instant.now())) {

            val loginInfo = verificationResult.user.apply {
                password = passwordEncoder.encode(request.newPassword)
            }

            userRepository.save(loginInfo)
            passwordResetTokenRepository.deleteById(verificationResult.id)
        } else {
            return ResponseEntity.badRequest().body("Invalid or expired token.")
        }

        return ResponseEntity.ok("Your password has been successfully reset.")
    }
}
