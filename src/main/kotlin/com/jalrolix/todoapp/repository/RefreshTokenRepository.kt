/*
 * Keeps refresh tokens mapped to their user details in an in-memory map, so entries last only for
 * this process; every method is synchronized on the instance to serialize access.
 */
package com.jalrolix.todoapp.repository

import org.slf4j.LoggerFactory
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.stereotype.Repository

@Repository
class RefreshTokenRepository {
    private val logger = LoggerFactory.getLogger(javaClass)
    private val tokens: MutableMap<String, UserDetails> = mutableMapOf()

    @Synchronized
    fun findUserDetailsByToken(token: String): UserDetails? {
        return tokens[token]
    }

    @Synchronized
    fun deleteRefreshToken(token: String): Boolean {
        // Log state before deletion attempt
        logger.info("Attempting to delete refresh token")
        logger.info("Current token count before deletion: ${tokens.size}")

        // Gives true only when the token was present; an unknown token leaves the map unchanged
        // and logs a warning.
        val tokenRemoved = if (tokens.containsKey(token)) {
            tokens.remove(token)
            true
        } else {
            false
        }

        // Log final state of the tokens map and deletion result
        logger.info("Token count after deletion attempt: ${tokens.size}")
        if (tokenRemoved) {
            logger.info("Token deleted successfully")
        } else {
            logger.warn("Token not found, deletion failed")
        }

        return tokenRemoved
    }

    @Synchronized
    fun save(token: String, userDetails: UserDetails) {
        // Saving a token that already exists replaces the earlier user details.
        tokens[token] = userDetails
        logger.info("Token saved for user: ${userDetails.username}")
    }
}
