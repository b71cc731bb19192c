package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.PasswordResetToken
import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.repository.PasswordResetTokenRepository
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.mail.javamail.MimeMessageHelper
import org.springframework.stereotype.Service
import unnamed.resetPasswordHTMLgenerator
import java.time.Instant

@Service
class EmailService(private val mailSender: JavaMailSender, private val passwordResetTokenRepository: PasswordResetTokenRepository) {

    fun createPasswordResetTokenForUser(user: User, token: String) {
        val myToken = PasswordResetToken(token = token, user = user, expiryDate = Instant.now().plusSeconds(60 * 60 * 24))


        val existingToken = passwordResetTokenRepository.findByUser(user)
        val tokenToBeSaved = existingToken?.apply {
            this.token = token
            this.expiryDate = myToken.expiryDate
        } ?: myToken

        passwordResetTokenRepository.save(tokenToBeSaved)
    }

    fun sendPasswordResetEmail(user: User, token: String): String {
        //Send email
        println("\n\n\n\n==== sendPasswordResetEmail =====\n\n\n\n")

        val htmlContent = createHtmlContentForPasswordReset(user, token)
        val subject = "\uD83D\uDD11 Reset your TaskBuddy password"

       return try {
            println("Attempting to send email...")
            val message = mailSender.createMimeMessage()
            val helper = MimeMessageHelper(message, true) // Enable multipart for HTML content
            helper.setTo(user.email)
            helper.setFrom("noreply@mail.example")
            helper.setSubject(subject)
            helper.setText(htmlContent, true)
            mailSender.send(message)
           "Email sent successfully!"
        } catch (e: Exception) {
           println("Exception occurred while sending email: ${e.message}")
            e.printStackTrace()
           "Error sending email: ${e.message}"
        }
    }

    private fun createHtmlContentForPasswordReset(user: User, token: String): String {
        val link = "https://app.example/reset-password?token=$token"
        return resetPasswordHTMLgenerator(link)
    }
}
