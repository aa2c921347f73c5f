/*
 * Tests DiagnosticTokenService against a MockWebServer reached through hms.api.base. A 200 JSON
 * answer is parsed into a token and a room id, while any other status, or a body that isn't JSON,
 * throws HMSException.
 */
package live.hms.video.diagnostics

import kotlinx.coroutines.runBlocking
import live.hms.video.error.HMSException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticTokenServiceTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // The trailing slash of the server root is dropped so that the service's paths join
        // without a double slash.
        System.setProperty("hms.api.base", server.url("").toString().removeSuffix("/"))
    }

    @After
    fun tearDown() {
        System.clearProperty("hms.api.base")
        server.shutdown()
    }

    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun fetch() = runBlocking { DiagnosticTokenService.getDiagnosticRoomToken("in", null) }

    @Test
    fun okAnswerIsParsed() {
        answer(200, """{"token":"abc","room_id":"room","user_id":"user"}""")
        val response = fetch()!!
        assertEquals("abc", response.token)
        assertEquals("room", response.roomId)
        // The region goes in the query string; the null argument adds no parameter, as the exact
        // path shows.
        assertEquals("/v2/diagnostics/token?region=in", server.takeRequest().path)
    }

    @Test
    fun otherCodesAndBadBodiesAreErrors() {
        answer(201, "{}")
        // Only 200 counts as success; a 201 throws with the HTTP status as its code.
        assertEquals(201, assertThrows(HMSException::class.java) { fetch() }.code)
        answer(200, "not json")
        // A body that can't be parsed is expected as code 6004, not as the HTTP status.
        assertEquals(6004, assertThrows(HMSException::class.java) { fetch() }.code)
    }
}
