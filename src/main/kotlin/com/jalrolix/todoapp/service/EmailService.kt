/*
 * Stores a password reset token for a user and sends HTML emails for password reset, welcome and
 * account deletion. Each send method builds its body with an imported HTML generator and wraps it
 * in a multipart MIME message from a fixed sender. It then sends the message through
 * JavaMailSender, turning any exception into a returned status string instead of throwing.
 * sendPasswordResetEmail only places the token in the link; storing it is done by
 * createPasswordResetTokenForUser.
 */
package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.PasswordResetToken
import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.repository.PasswordResetTokenRepository
import java.time.Instant
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.mail.javamail.MimeMessageHelper
import org.springframework.stereotype.Service
import deletedEmailHTMLgenerator
import resetPasswordHTMLgenerator
import welcomeEmailHTMLgenerator

@Service
class EmailService(
    private val mailSender: JavaMailSender,
    private val passwordResetTokenRepository: PasswordResetTokenRepository
) {

    /**
     * An existing token row for the user is updated in place rather than a second one created.
     * Either way the token expires 86400 seconds (24 hours) after this call.
     */
    fun createPasswordResetTokenForUser(user: User, token: String) {
        val expiryDate = Instant.now().plusSeconds(86400)
        val existingToken = passwordResetTokenRepository.findByUser(user)
        val passwordResetToken : PasswordResetToken

        if (existingToken != null) {
            existingToken.token = token
            existingToken.expiryDate = expiryDate
            passwordResetToken = existingToken
        } else {
            passwordResetToken = PasswordResetToken(token = token, user = user, expiryDate = expiryDate)
        }

        passwordResetTokenRepository.save(passwordResetToken)
    }

    /**
     * Returns "Email sent successfully!" or an error text that carries the exception message.
     * Callers must inspect the string, since nothing is thrown.
     */
    fun sendPasswordResetEmail(user: User, token: String): String {
        println("\n\n\n\n==== sendPasswordResetEmail =====\n\n\n\n")

        val htmlContent = createHtmlContentForPasswordReset(token)
        val subject = "🔑 Reset your TaskBuddy password"

        try {
            println("Attempting to send email...")
            val message = mailSender.createMimeMessage()
            // true requests a multipart message, and the true passed to setText below marks the
            // body as HTML rather than plain text.
            val helper = MimeMessageHelper(message, true)

            helper.setTo(user.email)
            helper.setFrom("post@todo-mailer.example")
            helper.setSubject(subject)
            helper.setText(htmlContent, true)

            mailSender.send(message)
            return "Email sent successfully!"
        } catch (e: Exception) {
            println("Exception occurred while sending email: ${e.message}")
            e.printStackTrace()
            return "Error sending email: ${e.message}"
        }
    }

    /**
     * Same flow as sendPasswordResetEmail, with the user's first name as the only input to the
     * HTML body.
     */
    fun sendWelcomeUserEmail(user: User): String {
        println("\n\n\n\n==== Send Welcome User mail =====\n\n\n\n")

        val htmlContent = createHtmlContentForWelcomeUserEmail(user.firstName)
        val subject = "🎉 Welcome to TaskBuddy"

        try {
            println("Attempting to send email...")
            val message = mailSender.createMimeMessage()
            val helper = MimeMessageHelper(message, true)

            helper.setTo(user.email)
            helper.setFrom("post@todo-mailer.example")
            helper.setSubject(subject)
            helper.setText(htmlContent, true)

            mailSender.send(message)
            return "Email sent successfully!"
        } catch (e: Exception) {
            println("Exception occurred while sending email: ${e.message}")
            e.printStackTrace()
            return "Error sending email: ${e.message}"
        }
    }

    /**
     * Same flow again, except the whole user object is also printed before sending.
     */
    fun sendDeletedAccountEmail(user: User): String{
        println("\n\n\n\n==== Send deleted account mail =====\n\n\n\nWith user: $user")
        val htmlContent = createHtmlContentForDeletedAccountEmail(user.firstName)
        val subject = "👋 Goodbye from TaskBuddy"

        try {
            println("Attempting to send email...")
            val mimeMessage = mailSender.createMimeMessage()
            val helper = MimeMessageHelper(mimeMessage, true)

            helper.setTo(user.email)
            helper.setFrom("post@todo-mailer.example")
            helper.setSubject(subject)
            helper.setText(htmlContent, true)

            mailSender.send(mimeMessage)
            return "Email sent successfully!"
        } catch (e: Exception) {
            println("Exception occurred while sending email: ${e.message}")
            e.printStackTrace()
            return "Error sending email: ${e.message}"
        }
    }

    private fun createHtmlContentForPasswordReset(token: String): String {
        // The token becomes the token query parameter of the reset link, and the generator places
        // that link in the email's HTML.
        val resetUrl = "https://app.todo-mailer.example/reset-password?token=$token"
        return resetPasswordHTMLgenerator(resetUrl)
    }

    private fun createHtmlContentForWelcomeUserEmail(firstName: String): String {
        return welcomeEmailHTMLgenerator(firstName)
    }

    private fun createHtmlContentForDeletedAccountEmail(firstName: String): String {
        return deletedEmailHTMLgenerator(firstName)
    }
}
