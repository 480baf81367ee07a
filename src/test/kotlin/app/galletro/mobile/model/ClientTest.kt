/*
 * Exercises GalletroClient against the test backend, signed in before each test. The tests cover
 * token refresh and session handling, including a refresh lost on the network through a hand-made
 * socket server. They also cover how error details are read, how the reply stream becomes
 * ChatEvents, and that fetchMedia reads only an attachment's raw route.
 */
package app.galletro.mobile.model

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.core.model.parseAttachmentId
import app.galletro.mobile.core.model.parseConversationId
import app.galletro.mobile.core.net.ApiException
import app.galletro.mobile.core.net.ChatEvent
import app.galletro.mobile.core.net.GalletroClient
import app.galletro.mobile.stub.StubBackend
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** GalletroClient, built on the app context, against the stand-in backend; signed in. */
@RunWith(AndroidJUnit4::class)
class ClientTest {
    /**
     * Created per test, started in signIn() and stopped in stop(). Its start() gives the address
     * the client is built on.
     */
    private val stub = StubBackend()
    private lateinit var client: GalletroClient

    @Before
    fun signIn() {
        client = GalletroClient(ApplicationProvider.getApplicationContext(), stub.start())
        runBlocking { client.login(StubBackend.EMAIL, StubBackend.PASSWORD) }
    }

    @After
    fun stop() = stub.stop()

    /**
     * Runs the suspend block, asserts it throws ApiException, and returns the exception so its
     * code or message can be checked.
     */
    private fun apiError(block: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheRequestReplayedOnce() {
        stub.expireAccessTokens()
        runBlocking { client.listConversations() }
        // The first call gets 401. After exactly one refresh, the same request is replayed and
        // gets 200.
        assertEquals(listOf(401, 200), stub.served.filter { it.path == "/conversations" }.map { it.status })
        assertEquals(1, stub.count("POST", "/auth/refresh"))
        assertTrue(client.hasSession())
    }

    @Test
    fun refreshRejectedClearsTheSession() {
        stub.expireAccessTokens()
        stub.revokeRefreshTokens()
        val e = apiError { client.me() }
        // When the refresh itself is rejected, the 401 reaches the caller and the session is
        // cleared.
        assertEquals(401, e.code)
        assertFalse(client.hasSession())
    }

    @Test
    fun refreshThatFailsOnTheNetworkKeepsTheSession() {
        // Answers 401 to everything and drops the connection of a refresh.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use {
                    // Reads the request head up to the blank line. Every request except a refresh
                    // gets an empty 401. A refresh gets the connection closed with no answer.
                    val head = it.getInputStream().bufferedReader().lineSequence().takeWhile(String::isNotEmpty).toList()
                    if ("/auth/refresh" !in head.firstOrNull().orEmpty()) it.getOutputStream()
                        .write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        client.baseUrl = "http://127.0.0.1:${server.localPort}"
        assertEquals(401, apiError { client.me() }.code)
        // The refresh failed on the network rather than being rejected, so the 401 surfaces but
        // the session is kept.
        assertTrue(client.hasSession())
        server.close()
    }

    @Test
    fun errorDetailIsTakenFromEachErrorShape() {
        // {error:{message}} from the backend's own answer.
        assertEquals(StubBackend.BAD_LOGIN, apiError { client.login(StubBackend.EMAIL, "wrong") }.message)
        // The detail comes from a nested error message, a string error or a detail field. Text
        // that is not JSON is returned as it is.
        for ((raw, detail) in listOf(
            """{"error":{"message":"a"}}""" to "a", """{"error":"b"}""" to "b", """{"detail":"c"}""" to "c",
            "<html>bad gateway</html>" to "<html>bad gateway</html>",
        )) assertEquals(detail, client.extractDetail(raw))
    }

    @Test
    fun replyStreamTurnsFramesIntoChatEvents() {
        // createConversation returns the raw answer, and parseConversationId pulls the id out of
        // it.
        val id = parseConversationId(runBlocking { client.createConversation() })!!
        val events = runBlocking { client.streamMessage(id, "ابحث عن الطقس").toList() }
        assertEquals(ChatEvent.Activity("tool_call", "web_search"), events.first())
        assertEquals(ChatEvent.Done, events.last())
        val text = events.filterIsInstance<ChatEvent.Delta>().joinToString("") { it.text }
        // Joining the deltas must give exactly the reply the backend stored.
        assertEquals(stub.messagesOf(id).last().content, text)
        // More than three events means at least two besides the leading activity and the closing
        // Done.
        assertTrue(events.size > 3)

        stub.failNextMessage("نفد الرصيد")
        // A failed message still ends with Done after the Failed event.
        assertEquals(listOf(ChatEvent.Failed("نفد الرصيد"), ChatEvent.Done), runBlocking { client.streamMessage(id, "مرحبا").toList() })
    }

    @Test
    fun fetchMediaReadsOnlyTheAttachmentRoute() {
        val id = parseConversationId(runBlocking { client.createConversation() })!!
        val bytes = "نص المرفق".toByteArray()
        val att = parseAttachmentId(runBlocking { client.uploadAttachment(id, "a.txt", "text/plain", bytes) })!!
        val raw = "/api/v1/conversations/$id/attachments/$att/raw"
        assertArrayEquals(bytes, runBlocking { client.fetchMedia(raw) })

        val served = stub.served.size
        for (path in listOf("/api/v1/conversations/$id", "/api/v1/auth/me", "$raw/../../../auth/me",
            "http://evil.example$raw", "//evil.example$raw", "")) {
            // The conversation route, the auth route, a path climbing out of the raw route, a raw
            // route on another host, a protocol-relative URL and an empty string each give null.
            assertNull(path, runBlocking { client.fetchMedia(path) })
        }
        // The served count is unchanged, so none of the refused paths reached the network.
        assertEquals(served, stub.served.size)
    }
}
