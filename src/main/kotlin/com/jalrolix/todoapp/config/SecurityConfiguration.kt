/*
 * Builds the single HTTP security filter chain with default CORS, CSRF turned off, stateless
 * sessions, the injected AuthenticationProvider, and the JWT filter placed ahead of the
 * username/password filter. The URL rules decide which endpoints anonymous callers may reach, and
 * every other request needs full authentication. The JWT filter must therefore have set an
 * authenticated principal before authorization runs.
 */
package com.jalrolix.todoapp.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpMethod
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.DefaultSecurityFilterChain
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter

@Configuration
@EnableWebSecurity
class SecurityConfiguration(private val authenticationProvider: AuthenticationProvider) {

    @Bean
    fun securityFilterChain(http: HttpSecurity, jwtAuthenticationFilter: JwtAuthenticationFilter): DefaultSecurityFilterChain {
        // Sessions are stateless, so no security context carries over between requests, and every
        // request has to authenticate again through the filter added before
        // UsernamePasswordAuthenticationFilter.
        return http
            .cors(Customizer.withDefaults()) // Enable CORS
            .csrf { it.disable() } // Disable CSRF protection
            .authorizeHttpRequests {
                it
                    //public access
                    .requestMatchers(
                        "/api/auth",
                        "/api/auth/refresh",
                        "/error"
                    ).permitAll()
                    .requestMatchers(HttpMethod.POST, "/api/user/forgot-password").permitAll()
                    .requestMatchers(HttpMethod.POST, "/api/user/reset-password").permitAll()
                    //for password update
                    .requestMatchers(HttpMethod.POST, "/api/user/update-current-password").fullyAuthenticated()
                    //for registration signup
                    .requestMatchers(HttpMethod.POST, "/api/user").permitAll()
                    //endpoints welcoming only full authenticated users
                    .requestMatchers("/api/user/**").fullyAuthenticated()
                    .requestMatchers("/api/profile-pictures/**").fullyAuthenticated()
                    .requestMatchers("/api/user/settings/**").fullyAuthenticated()
                    .requestMatchers("/api/user/preferences").fullyAuthenticated()
                    .requestMatchers("/api/todos/**").fullyAuthenticated()
                    .requestMatchers(HttpMethod.PUT, "/api/drag-drop/tasks/**").fullyAuthenticated()
                    .requestMatchers(HttpMethod.PUT, "/api/drag-drop/categories/**").fullyAuthenticated()
                    .anyRequest().fullyAuthenticated()
            }
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) } // No HTTP session
            .authenticationProvider(authenticationProvider)
            .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter::class.java)
            .build()
    }

}
