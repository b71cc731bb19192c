/*
 * Sets up Spring Security's username and password sign-in. A DAO provider loads accounts through
 * CustomUserDetailsService and checks passwords with BCrypt, and it is wrapped in a
 * ProviderManager that is exposed as the AuthenticationManager bean.
 */
package com.jalrolix.todoapp.config

import com.jalrolix.todoapp.service.CustomUserDetailsService
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.authentication.ProviderManager
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder

@Configuration
class ApplicationConfiguration {

    // Passwords are stored BCrypt-encoded (encodePassword, PasswordController)
    @Bean
    fun authenticationProvider(userDetailsService: CustomUserDetailsService): AuthenticationProvider =
        DaoAuthenticationProvider(userDetailsService).apply {
            setPasswordEncoder(BCryptPasswordEncoder())
        }

    /**
     * The manager has this one provider and no parent, so a failed lookup or password check ends
     * authentication with that provider's exception.
     */
    @Bean
    fun authenticationManager(authenticationProvider: AuthenticationProvider): AuthenticationManager =
        ProviderManager(authenticationProvider)
}
