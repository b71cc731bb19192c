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
    private val userSettingsService: UserSettingsService,
) : UserDetailsService {
    override fun loadUserByUsername(username: String): UserDetails {
        return userRepository.findByEmail(username)?.let {
            it.mapToUserDetails()
        } ?: throw UsernameNotFoundException("User not found")
    }

    fun loadJWTuser(email: String): Map<String, Any> {
        val userId = userRepository.findByEmail(email)?.userId ?: throw UsernameNotFoundException("User not found")
        val locale = userSettingsService.getUserSettings(userId).language
        return userRepository.findByEmail(email)?.let {
            it.mapToJWTuser(locale)
        } ?: throw UsernameNotFoundException("User not found")
    }

    private fun User.mapToJWTuser(locale: String): Map<String, Any> {
        return mapOf(
            "email" to this.email,
            "userId" to this.userId,
            "firstName" to this.firstName,
            "lastName" to this.lastName,
            "locale" to locale
        )
    }

    private fun User.mapToUserDetails(): UserDetails {
        return org.springframework.security.core.userdetails.User.builder()
            .username(this.email)
            .password(this.password)
            .build()
    }
}
