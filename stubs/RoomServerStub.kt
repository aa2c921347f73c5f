/*
 * STAND-IN, not the real service: the room's servers for the tests and the example, on one OkHttp
 * MockWebServer on this machine. It serves the diagnostics token API (for the regions it was
 * started with), init, the signalling WebSocket and, as the media server, its own address. Only
 * the tokens that it issued are accepted. After a join it sends the network-quality scores that it
 * was started with. dropSockets() closes every signalling connection, as a server going away would.
 */
package live.hms.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RoomServerStub(
    private val regions: Set<String>,
    private val networkQualityScores: List<Int>
) : Dispatcher() {

    private val gson = Gson()
    private val server = MockWebServer()
    private val issuedTokens = ConcurrentHashMap.newKeySet<String>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** What the SDK's `hms.api.base` setting is to be while this stand-in runs. */
    val baseUrl: String
        get() = "http://${server.hostName}:${server.port}"

    fun start() {
        server.dispatcher = this
        server.start()
    }

    fun stop() {
        server.shutdown()
    }

    fun dropSockets() {
        sockets.forEach { it.close(1001, "dropped") }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/v2/diagnostics/token" -> {
                val region = url.queryParameter("region")
                if (region == null || region in regions) {
                    val token = UUID.randomUUID().toString().also { issuedTokens.add(it) }
                    json(mapOf("token" to token, "room_id" to "diagnostic-room", "user_id" to UUID.randomUUID().toString()))
                } else {
                    json(mapOf("error" to "unknown region $region")).setResponseCode(400)
                }
            }
            "/init" ->
                if (request.getHeader("Authorization")?.removePrefix("Bearer ") in issuedTokens) {
                    json(
                        mapOf(
                            "endpoint" to "ws://${server.hostName}:${server.port}/ws",
                            "stats" to mapOf("maxSampleWindowSize" to 5, "maxSamplePushInterval" to 0.5)
                        )
                    )
                } else {
                    json(mapOf("error" to "unknown token")).setResponseCode(401)
                }
            "/ws" -> MockResponse().withWebSocketUpgrade(signalling)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: Map<String, Any?>) = MockResponse().setBody(gson.toJson(body))

    private val signalling = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = gson.fromJson(text, JsonObject::class.java)
            when (message.get("method").asString) {
                "join" ->
                    if (message.get("token")?.asString in issuedTokens) {
                        webSocket.send(gson.toJson(mapOf("method" to "joined", "room_id" to "diagnostic-room")))
                        networkQualityScores.forEach {
                            webSocket.send(gson.toJson(mapOf("method" to "network-quality", "score" to it)))
                        }
                    } else {
                        webSocket.send(gson.toJson(mapOf("method" to "error", "code" to 401, "message" to "unknown token")))
                    }
                "offer" -> webSocket.send(
                    gson.toJson(
                        mapOf("method" to "answer", "side" to message.get("side").asString, "address" to "${server.hostName}:${server.port}")
                    )
                )
                "leave" -> webSocket.close(1000, "left")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }
}
