package com.jalrolix.todoapp.service

import io.jsonwebtoken.Claims
import io.jsonwebtoken.JwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.util.Date
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.stereotype.Service
import JwtProperties

// Signed JWTs (HMAC with jwt.key): the subject is the user's email, the claims are what the caller hands over
@Service
class TokenService(
    jwtProperties: JwtProperties
) {
    /**
     * The key is the bytes of jwt.key. hmacShaKeyFor rejects keys under 256 bits, so jwt.key needs
     * at least 32 bytes.
     */
    private val secretKey = Keys.hmacShaKeyFor(jwtProperties.key.toByteArray())

    fun generate(
        userDetails: UserDetails,
        expirationDate: Date,
        additionalClaims: Map<String, Any> = emptyMap()
    ): String =
        Jwts.builder()
            .claims(additionalClaims)
            .subject(userDetails.username)
            .expiration(expirationDate)
            .signWith(secretKey)
            .compact()

    // null when the token can't be read: bad signature, malformed or expired
    fun extractUsername(token: String): String? = extractClaims(token)?.subject

    /**
     * A token that can't be parsed counts as expired. Parsing already rejects expired tokens, so
     * those also arrive here as null.
     */
    fun isExpired(token: String): Boolean =
        extractClaims(token)?.expiration?.before(Date()) ?: true

    fun extractClaims(token: String): Claims? =
        try {
            // Expired, badly signed or malformed tokens throw JwtException. An empty token throws
            // IllegalArgumentException.
            Jwts.parser().verifyWith(secretKey).build().parseSignedClaims(token).payload
        } catch (e: JwtException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
}
