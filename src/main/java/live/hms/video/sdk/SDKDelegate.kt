/*
 * Runs one room connection from start to end. join fetches init over HTTP, and connect opens the
 * WebSocket. onOpen then sends join, and the server's joined message starts the camera, the stats
 * loop and two offers. Each answer is checked with a TCP connect to the media server. Transport
 * listeners hear each step, stats observers get periodic reports, and the update listener gets
 * join, reconnect and error. leave and fail end everything; isLeaving and the identity check
 * against webSocket make late callbacks from old sockets do nothing.
 */
package live.hms.video.sdk

import android.content.Context
import android.media.AudioManager
import com.google.gson.JsonObject
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.diagnostics.ITransportListener
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.factories.OkHttpFactory
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.signal.init.Stats
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSApiBase
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.Camera2Enumerator
import org.webrtc.IceCandidate

/**
 * The SDK's core: init, the signalling WebSocket, the local camera track, publish and subscribe
 * with this machine's addresses as host ICE candidates, and the stats of the transport.
 *
 * Signalling messages are JSON objects named by their "method": the client sends join, offer and
 * leave; the server answers joined, answer and error, and sends network-quality scores.
 */
class SDKDelegate(private val context: Context) {

    companion object {
        private const val TAG = "SDKDelegate"
        /**
         * Also the longest time onAnswer can block the callback that delivered the answer.
         */
        private const val ICE_CONNECT_TIMEOUT_MS = 3000
    }

    /**
     * Iterating works on a snapshot, so listeners can be added from any thread while others are
     * being notified.
     */
    private val transportListeners = CopyOnWriteArraySet<ITransportListener>()
    private val statsObservers = CopyOnWriteArraySet<HMSStatsObserver>()
    /**
     * Kept after leave, which only stops it capturing, so a later join reuses the same track.
     */
    private var localVideoTrack: HMSLocalVideoTrack? = null

    private var config: HMSConfig? = null
    private var updateListener: HMSUpdateListener? = null
    /**
     * Empty until init has been parsed; connect relies on join having set it.
     */
    private var endpoint = ""
    /**
     * Reset by every join from the init's stats; 1000 ms when the init gives none.
     */
    private var statsIntervalMs = 1000L
    private var statsJob: Job? = null
    /**
     * One UDP socket per offer; leave closes and forgets them all.
     */
    private val iceSockets = CopyOnWriteArraySet<DatagramSocket>()

    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var isLeaving = false
    /**
     * Together these decide, in onFailure, whether a lost socket is rejoined; only join resets
     * them.
     */
    private var hasJoined = false
    private var hasRejoined = false

    /**
     * Counted in send and onMessage, reset by join, and read by the stats loop.
     */
    private val bytesSent = AtomicLong()
    private val bytesReceived = AtomicLong()
    @Volatile
    private var roundTripTimeMs: Long? = null

    /** Puts the audio in communication mode, as a call needs. */
    fun startAudioManager() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The mode stays set after leave.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun addDiagnosticListener(listener: ITransportListener) {
        transportListeners.add(listener)
    }

    fun addStatsObserver(observer: HMSStatsObserver) {
        statsObservers.add(observer)
    }

    /**
     * The front camera's track, made on first use. Without a front camera it throws a
     * non-terminal [HMSException].
     */
    fun getLocalVideoTrack(): HMSLocalVideoTrack {
        // The first call makes the track; later calls return the same one.
        localVideoTrack?.let { return it }
        val enumerator = Camera2Enumerator(context)
        // Takes the first front-facing name in the enumerator's order. The error is non-terminal,
        // so onJoined can report it and carry on.
        val cameraId = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: throw ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                action = ErrorFactory.Action.TRACK,
                source = "camera",
                description = "No front camera found",
                isTerminal = false
            )
        return HMSLocalVideoTrack(context, cameraId).also { localVideoTrack = it }
    }

    /**
     * Fetches init with the config's token, then opens the signalling WebSocket and joins. A
     * refused init or join is a terminal error; the rest runs on the socket's callbacks.
     */
    fun join(config: HMSConfig, listener: HMSUpdateListener) {
        // Resets all per-join state, so a second join on the same delegate starts from zero.
        this.config = config
        updateListener = listener
        isLeaving = false
        hasJoined = false
        hasRejoined = false
        bytesSent.set(0)
        bytesReceived.set(0)
        roundTripTimeMs = null
        val request = Request.Builder()
            .url("${HMSApiBase.url}/init")
            .header("Authorization", "Bearer ${config.authtoken}")
            .build()
        val body = try {
            // execute blocks the caller until init answers or fails.
            OkHttpFactory.client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                // The status becomes the error code, so a 403 answer gives HTTPError with code
                // 403. This return leaves join itself, and use still closes the response.
                if (response.code != 200) {
                    listener.onError(
                        ErrorFactory.APIErrors.HTTPError(response.code, ErrorFactory.Action.JOIN, "Init refused: $text")
                    )
                    return
                }
                text
            }
        } catch (e: IOException) {
            // A null IOException message becomes an empty description.
            listener.onError(ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.JOIN, e.message ?: "", e))
            return
        }
        try {
            // A missing "endpoint" makes get return null, so asString throws; the catch below
            // reports that as JsonParsingFailed.
            val init = GsonUtils.gson.fromJson(body, JsonObject::class.java)
            endpoint = init.get("endpoint").asString
            val stats: Stats? = GsonUtils.gson.fromJson(init.get("stats"), Stats::class.java)
            // The interval is given in seconds: 0.5 gives 500 ms, and a missing stats object gives
            // 1000 ms.
            statsIntervalMs = ((stats?.maxSamplePushInterval ?: 1f) * 1000).toLong()
        } catch (e: Exception) {
            listener.onError(
                ErrorFactory.GenericErrors.JsonParsingFailed(ErrorFactory.Action.JOIN, body, e.message ?: "", e)
            )
            return
        }
        // Reported only after the init parsed; connect returns before the socket opens.
        transportListeners.forEach { it.onInitFetched() }
        connect()
    }

    /** Ends the room: the socket, the stats, the ICE sockets and the camera. */
    fun leave() {
        // Set first, so the close below and any failure it triggers are ignored by onFailure.
        isLeaving = true
        statsJob?.cancel()
        // Observers must be added again before the next join to get reports.
        statsObservers.clear()
        webSocket?.let {
            // The leave message goes out before the normal-closure close (code 1000).
            send(it, mapOf("method" to "leave"))
            it.close(1000, "left")
        }
        // A later callback from the old socket now fails the identity check in onFailure.
        webSocket = null
        iceSockets.forEach { it.close() }
        iceSockets.clear()
        localVideoTrack?.stopCapturing()
        // Sent last, and also on every failure, since fail goes through leave.
        transportListeners.forEach { it.onCompleted() }
    }

    private fun connect() {
        // Returns at once; the listener's callbacks then run on OkHttp's threads. The new socket
        // replaces the old one, so the old one's callbacks are ignored.
        webSocket = OkHttpFactory.client.newWebSocket(Request.Builder().url(endpoint).build(), socketListener)
    }

    private fun send(socket: WebSocket, message: Map<String, Any?>) {
        val text = GsonUtils.gson.toJson(message)
        // Counts the JSON text's length, not its encoded bytes.
        bytesSent.addAndGet(text.length.toLong())
        socket.send(text)
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Reported again on a rejoin, since that opens a new socket.
            transportListeners.forEach { it.onWebSocketConnected(endpoint) }
            // Sent on every open, so a rejoin also joins again with the same name and token.
            send(webSocket, mapOf("method" to "join", "name" to config?.userName, "token" to config?.authtoken))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Counted before parsing, so text that fails to parse still counts.
            bytesReceived.addAndGet(text.length.toLong())
            val message = GsonUtils.gson.fromJson(text, JsonObject::class.java)
            // Methods not listed here are ignored.
            when (message.get("method").asString) {
                "joined" -> onJoined(webSocket, message)
                "answer" -> onAnswer(message)
                "network-quality" -> transportListeners.forEach { it.onNetworkQuality(message.get("score").asInt) }
                "error" -> fail(
                    ErrorFactory.APIErrors.HTTPError(
                        message.get("code").asInt, ErrorFactory.Action.JOIN, message.get("message").asString
                    )
                )
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the server's close code, then treats the close as a loss, so the rejoin rule
            // below applies to it too.
            webSocket.close(code, null)
            onFailure(webSocket, IOException("Signalling connection closed: $code $reason"), null)
        }

        /** A socket that fails, or that the server closes, is lost unless the room is being left. */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Ignored while leaving, and for any socket that is no longer the current one.
            if (isLeaving || webSocket !== this@SDKDelegate.webSocket) return
            // Only a joined room is rejoined, and only once.
            val error = ErrorFactory.APIErrors.EndpointUnreachable(
                ErrorFactory.Action.JOIN, t.message ?: "Signalling connection lost", t,
                isTerminal = !hasJoined || hasRejoined
            )
            // Trace: a loss before joined is terminal; the first loss after joined rejoins; any
            // later loss, even after a successful rejoin, is terminal.
            if (error.isTerminal) {
                fail(error)
            } else {
                hasRejoined = true
                HMSLogger.d(TAG, "Signalling connection lost, rejoining")
                updateListener?.onReconnecting(error)
                // The new socket reopens and sends join again; onJoined then returns early.
                connect()
            }
        }
    }

    private fun fail(error: HMSException) {
        // leave runs first, so transport listeners get onCompleted before the app gets onError.
        leave()
        updateListener?.onError(error)
    }

    private fun onJoined(webSocket: WebSocket, message: JsonObject) {
        // A rejoin goes on where the first join left off.
        if (hasJoined) return
        hasJoined = true
        updateListener?.onJoin(HMSRoom(message.get("room_id").asString))
        try {
            // A missing front camera is reported without stopping the join: stats and both offers
            // still go ahead, but onMediaCaptured is skipped.
            getLocalVideoTrack().capturer.start()
            transportListeners.forEach { it.onMediaCaptured() }
        } catch (e: HMSException) {
            updateListener?.onError(e)
        }
        startStats()
        // Every interface that is up, loopback included. The IPv6 scope is cut off, so
        // "fe80::1%wlan0" becomes "fe80::1".
        val addresses = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp }
            .flatMap { it.inetAddresses.toList() }
            .map { it.hostAddress!!.substringBefore('%') }
        // Publish goes first, then subscribe, and each gets its own UDP port.
        offer(webSocket, addresses, isPublish = true)
        offer(webSocket, addresses, isPublish = false)
    }

    private fun offer(webSocket: WebSocket, addresses: List<String>, isPublish: Boolean) {
        // Binds an ephemeral local port; leave closes the socket.
        val socket = DatagramSocket().also { iceSockets.add(it) }
        // Candidates are numbered from 1 in address order and all share the socket's port. Two
        // addresses on port 50000 give "candidate:1 …" and "candidate:2 …", both ending in "50000
        // typ host".
        val candidates = addresses.mapIndexed { index, address ->
            IceCandidate("0", 0, "candidate:${index + 1} 1 udp 2122260223 $address ${socket.localPort} typ host")
        }
        candidates.forEach { candidate -> transportListeners.forEach { it.onIceCandidate(candidate, isPublish) } }
        send(
            webSocket,
            mapOf("method" to "offer", "side" to if (isPublish) "publish" else "subscribe", "candidates" to candidates.map { it.sdp })
        )
    }

    /** ICE counts as connected when the media server's address in the answer can be reached. */
    private fun onAnswer(message: JsonObject) {
        // Only a publish answer reports onMediaPublished; a subscribe answer goes straight to the
        // reachability check.
        val isPublish = message.get("side").asString == "publish"
        if (isPublish) {
            transportListeners.forEach { it.onMediaPublished() }
        }
        // The address is "host:port", split at the last colon, so "::1:443" gives host "::1" and
        // port 443.
        val address = message.get("address").asString
        try {
            val startedAt = System.currentTimeMillis()
            Socket().use {
                it.connect(
                    InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()),
                    ICE_CONNECT_TIMEOUT_MS
                )
            }
            // The wall time the TCP connect took, for example 42 ms from a start at 1000 to 1042.
            // Each successful answer overwrites the previous value.
            roundTripTimeMs = System.currentTimeMillis() - startedAt
            transportListeners.forEach { it.onICEConnected(isPublish) }
        } catch (e: IOException) {
            updateListener?.onError(
                ErrorFactory.APIErrors.EndpointUnreachable(
                    ErrorFactory.Action.PUBLISH, "Media server $address is unreachable", e, isTerminal = false
                )
            )
        }
    }

    private fun startStats() {
        // leave cancels this job.
        statsJob = HMSCoroutineScope.launch {
            while (isActive) {
                // The delay comes before each report, so the first report arrives one interval
                // after joined; a cancel during the delay ends the loop.
                delay(statsIntervalMs)
                // A snapshot of the counters at this moment; roundTripTimeMs stays null until an
                // answer connects.
                val report = HMSRTCStatsReport(bytesSent.get(), bytesReceived.get(), roundTripTimeMs)
                statsObservers.forEach { it.onRTCStats(report) }
            }
        }
    }
}
