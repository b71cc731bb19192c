package com.jalrolix.todoapp.repository

import org.springframework.security.core.userdetails.UserDetails
import org.springframework.stereotype.Repository

@Repository
class RefreshTokenRepository {
    private val tokens: MutableMap<String, UserDetails> = mutableMapOf()

    fun findUserDetailsByToken(token: String): UserDetails? {
        return tokens[token]
    }

    fun deleteRefreshToken(token: String): Boolean {
        tokens[token]?.run {
            tokens.remove(token)
            return true
        }
        return false
    }

    fun save(token: String, userDetails: UserDetails) {
        tokens[token] = userDetails
    }
}
