/*
 * Looks up accounts by email in UserRepository along two paths. loadUserByUsername builds a Spring
 * Security UserDetails from the email and stored password hash. loadJWTuser builds a flat map of
 * profile fields plus the language and time zone taken from UserSettingsService. Both paths throw
 * UsernameNotFoundException when no account has the email.
 */
package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.repository.UserRepository
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.stereotype.Service

@Service
class CustomUserDetailsService(
    private val userRepository: UserRepository,
    private val userSettingsService: UserSettingsService
) : UserDetailsService {

    override fun loadUserByUsername(username: String): UserDetails {
        val user = userRepository.findByEmail(username)
        // The run block only throws, so a missing user never becomes a null return.
        return user?.let { mapToUserDetails(it)} ?: kotlin.run {
            throw UsernameNotFoundException("User not found")

        }
    }

    fun loadJWTuser(email: String): Map<String, Any> {
        val user = userRepository.findByEmail(email) ?: throw UsernameNotFoundException("User not found")
        // Fetch user settings
        val userSettings = userSettingsService.getUserSettings(user.userId)
        val locale = userSettings.language
        val timeZone = userSettings.timeZone
        // The user is fetched a second time after the settings lookup, and this second copy is the
        // one mapped. A user removed in between makes this throw.
        val reloadedUser = userRepository.findByEmail(email) ?: throw UsernameNotFoundException("User not found")
        return mapToJWTuser(reloadedUser, locale, timeZone)
    }


    /**
     * The map keys are fixed strings; callers read the values by these exact names, and each value
     * is never null in the map's type.
     */
    private fun mapToJWTuser(user: User, locale: String, timeZone: String): Map<String, Any> {
        return mapOf(
            "email" to user.email,
            "userId" to user.userId,
            "firstName" to user.firstName,
            "lastName" to user.lastName,
            "locale" to locale,
            "timeZone" to timeZone
        )

    }

    private fun mapToUserDetails(user: User): UserDetails {
        // Only the email and the stored BCrypt hash go into the Spring user.
        // DaoAuthenticationProvider compares the submitted password against that hash, and no
        // roles are set here.
        return org.springframework.security.core.userdetails.User.builder()
            .username(user.email)
            .password(user.password)
            .build()
    }
}
