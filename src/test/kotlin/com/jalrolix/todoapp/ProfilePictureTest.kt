/*
 * Uploads a profile picture through the API and checks it in the storage service at gcs.endpoint,
 * both by listing objects under the user's folder and by fetching the signed URLs the API answers.
 * fetch uses a plain JDK HttpClient with no access token, so a URL only works if its own signature
 * grants access. The second test checks that deleting the account empties the user's folder.
 */
package com.jalrolix.todoapp

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class ProfilePictureTest : ApiTest() {

    @Value("\${gcs.endpoint}")
    lateinit var storageEndpoint: String

    /**
     * A few fixed bytes that the round trip must bring back exactly.
     */
    private val picture = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    private fun fetch(url: String): HttpResponse<ByteArray> =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray())

    // The names of the objects the storage holds in the user's folder
    private fun storedObjects(userId: Long): List<String> {
        // This is a Cloud Storage JSON API object listing. The prefix ends in a slash, so user 1
        // does not also match objects of user 10.
        val listing = fetch("$storageEndpoint/storage/v1/b/todo-service_profile-pictures/o?prefix=todo-service/profilepictures/$userId/")
        return mapper.readTree(listing.body())["items"].map { it["name"].asText() }
    }

    @Test
    fun `an uploaded picture is stored and shown by a signed URL, before that 404 and the default`() {
        val account = signUp()
        val other = signUp()
        val path = "/api/profile-pictures/${account.userId}"
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.GET, path, account.accessToken).status)
        // Another user uploading to this user's path answers 403. The single object asserted below
        // shows that nothing was stored by it.
        val refused = multipart(HttpMethod.POST, path, other.accessToken, listOf("file" to ("theirs.png" to picture)))
        assertEquals(HttpStatus.FORBIDDEN, refused.status)
        // Before any upload, the user record points at a default image while the picture endpoint
        // answers 404.
        assertTrue(call(HttpMethod.GET, "/api/user", account.accessToken).json["profilePicture"].asText().endsWith("/default.png"))

        val upload = multipart(HttpMethod.POST, path, account.accessToken, listOf("file" to ("me.png" to picture)))
        assertEquals(HttpStatus.OK, upload.status)
        // Objects are named by user id and the uploaded file name.
        assertEquals(listOf("todo-service/profilepictures/${account.userId}/me.png"), storedObjects(account.userId))

        val signedUrl = call(HttpMethod.GET, path, account.accessToken).json.asText()
        assertTrue(signedUrl.startsWith("$storageEndpoint/todo-service_profile-pictures/todo-service/profilepictures/${account.userId}/me.png?"))
        // X-Goog-Signature marks a V4 signed URL. The fetch below shows the storage serves it
        // without other credentials.
        assertTrue("X-Goog-Signature=" in signedUrl)
        assertArrayEquals(picture, fetch(signedUrl).body())

        val shown = call(HttpMethod.GET, "/api/user/${account.userId}", account.accessToken).json["profilePicture"].asText()
        // The user endpoint's profilePicture must also be a URL that serves the uploaded bytes
        // rather than the default.
        assertArrayEquals(picture, fetch(shown).body())
    }

    @Test
    fun `deleting the account after a sign-in removes the user's stored pictures`() {
        val account = signUp()
        multipart(HttpMethod.POST, "/api/profile-pictures/${account.userId}", account.accessToken, listOf("file" to ("me.png" to picture)))
        assertEquals(1, storedObjects(account.userId).size)

        val deleted = call(HttpMethod.DELETE, "/api/user", account.accessToken)
        assertEquals(HttpStatus.OK, deleted.status)
        assertEquals(true, deleted.json["success"].asBoolean())
        assertEquals(emptyList<String>(), storedObjects(account.userId))
    }
}
