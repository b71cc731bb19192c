package com.jalrolix.todoapp

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Multipart
import jakarta.mail.Part
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.util.LinkedMultiValueMap

// Calls the running program over HTTP as a client does: PostgreSQL database taskbuddy_test, e-mail to an
// in-process GreenMail SMTP server, profile pictures to the Cloud Storage stand-in that scripts/test.sh starts.
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "spring.datasource.url=jdbc:postgresql://localhost:5432/taskbuddy_test",
        "spring.mail.port=3026"
    ]
)
abstract class ApiTest {

    companion object {
        @JvmField
        @RegisterExtension
        val greenMail: GreenMailExtension =
            GreenMailExtension(ServerSetup(3026, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).withPerMethodLifecycle(false)
    }

    @Autowired
    lateinit var rest: TestRestTemplate

    val mapper = jacksonObjectMapper()

    /**
     * Holds the reply status and its parsed body; non-JSON bodies arrive as a TextNode.
     */
    data class Reply(val status: HttpStatus, val json: JsonNode)

    data class Account(
        val userId: Long,
        val email: String,
        val password: String,
        val accessToken: String,
        val refreshToken: String
    )

    /**
     * TestRestTemplate answers error statuses without throwing, so tests can assert on 4xx codes.
     * The bearer header and JSON content type are set only when a token or body is given.
     */
    fun call(method: HttpMethod, path: String, token: String? = null, body: Any? = null): Reply {
        val headers = HttpHeaders()
        token?.let { headers.setBearerAuth(it) }
        if (body != null) headers.contentType = MediaType.APPLICATION_JSON
        // A String body is sent as it is; any other value is serialized. For example, mapOf("a" to
        // 1) is sent as {"a":1}.
        val json = body?.let { it as? String ?: mapper.writeValueAsString(it) }
        val response = rest.exchange(path, method, HttpEntity(json, headers), String::class.java)
        return Reply(HttpStatus.valueOf(response.statusCode.value()), parse(response.body))
    }

    // A multipart request: text parts as strings, files as (name, bytes)
    fun multipart(method: HttpMethod, path: String, token: String, parts: List<Pair<String, Any>>): Reply {
        val form = LinkedMultiValueMap<String, Any>()
        parts.forEach { (name, value) ->
            form.add(name, if (value is Pair<*, *>) file(value.first as String, value.second as ByteArray) else value)
        }
        val headers = HttpHeaders()
        headers.setBearerAuth(token)
        headers.contentType = MediaType.MULTIPART_FORM_DATA
        val response = rest.exchange(path, method, HttpEntity(form, headers), String::class.java)
        return Reply(HttpStatus.valueOf(response.statusCode.value()), parse(response.body))
    }

    // JSON answers as they are, plain-text answers as a text node
    private fun parse(body: String?): JsonNode =
        try {
            // An empty body is read as the text "null", which gives a NullNode.
            mapper.readTree(body ?: "null")
        } catch (e: JsonProcessingException) {
            // For example, a plain "OK" body fails to parse and comes back as TextNode("OK").
            TextNode(body)
        }

    private fun file(name: String, bytes: ByteArray): HttpEntity<ByteArrayResource> {
        val headers = HttpHeaders()
        headers.contentType = MediaType.TEXT_PLAIN
        // Overriding getFilename makes Spring write the part as a named file, not as a plain form
        // field.
        return HttpEntity(object : ByteArrayResource(bytes) {
            override fun getFilename() = name
        }, headers)
    }

    fun signIn(email: String, password: String): Reply =
        call(HttpMethod.POST, "/api/auth", body = mapOf("email" to email, "password" to password))

    fun signUp(password: String = "first-secret"): Account {
        // A random UUID makes each address unique, so repeated sign-ups never collide.
        val email = "user-${UUID.randomUUID()}@example.com"
        val signup = call(
            HttpMethod.POST, "/api/user",
            body = mapOf("email" to email, "password" to password, "firstName" to "Ada", "lastName" to "Lovelace")
        )
        assertEquals(HttpStatus.OK, signup.status)
        // The userId comes from the sign-up reply, and both tokens come from the sign-in that
        // follows.
        val tokens = signIn(email, password).json["data"]
        return Account(
            signup.json["data"]["userId"].asLong(), email, password,
            tokens["accessToken"].asText(), tokens["refreshToken"].asText()
        )
    }

    // Creates a todo through the multipart endpoint and answers its DTO
    fun createTodo(account: Account, todo: Map<String, Any?>, vararg files: Pair<String, ByteArray>): JsonNode {
        val parts = listOf<Pair<String, Any>>("todo" to mapper.writeValueAsString(todo)) + files.map { "files" to it }
        val reply = multipart(HttpMethod.POST, "/api/todos", account.accessToken, parts)
        assertEquals(HttpStatus.OK, reply.status)
        return reply.json["data"]
    }

    /**
     * Reads activeDashboardId from the user's settings route.
     */
    fun activeDashboardId(account: Account): Long =
        call(HttpMethod.GET, "/api/user/settings/${account.userId}", account.accessToken).json["activeDashboardId"].asLong()

    // The decoded text of each e-mail the SMTP server received for this address
    fun mailsTo(email: String): List<Pair<String, String>> =
        greenMail.receivedMessages
            .filter { message -> message.allRecipients.any { it.toString() == email } }
            .map { it.subject to textOf(it) }

    /**
     * Text content is answered as it is. Multipart content is walked recursively, with each part
     * joined by a newline. Any other content type counts as empty text.
     */
    private fun textOf(part: Part): String = when (val content = part.content) {
        is String -> content
        is Multipart -> (0 until content.count).joinToString("\n") { textOf(content.getBodyPart(it)) }
        else -> ""
    }
}
