/*
 * Runs device diagnostics (camera, microphone and speaker) and a connectivity check that joins a
 * test room through the SDK delegate. startConnectivityCheck resets the shared result, fetches a
 * room token and joins. The transport callbacks then move result.connectivityState forward and
 * notify the listener. A main-thread timer leaves the room 20 seconds after join. Leaving pads and
 * averages the quality samples, reports the result and tears everything down. The mic check
 * records to a cache file that the speaker check later plays back, so running the mic check first
 * lets the speaker check use local audio.
 */
package live.hms.video.diagnostics

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.IceCandidate

/**
 * Constructing an instance starts the delegate's audio manager. After that, any check can be
 * started, and every check writes its outcome into the shared result.
 */
class HMSDiagnostics(private val delegate: SDKDelegate, userName: String?) {

    companion object {
        private const val TAG = "HMSDiagnostic"
    }

    /**
     * Set by startCameraCheck. stopCameraCheck only stops its capture, so the reference stays
     * non-null afterwards.
     */
    var videoTrack: HMSLocalVideoTrack? = null

    private var recorder: MediaRecorder? = null
    private var mp: MediaPlayer? = null
    private var connectivityCheckListener: ConnectivityCheckListener? = null

    /**
     * Assigned before the recorder is prepared, so it holds the cache-file path even when
     * recording later fails. The speaker check plays this path whenever it is non-empty.
     */
    private var recordingPath: String? = null

    /**
     * Time in milliseconds when quality samples were last counted. A value of 0 means no sample
     * has arrived yet. addPendingCQSTillNow measures whole elapsed seconds from this value.
     */
    private var lastNetworkQualityUpdatedAt: Long = 0

    /**
     * Replaced at the start of every connectivity check and again at teardown. Device-check
     * outcomes written before startConnectivityCheck are therefore discarded by that reset.
     */
    internal var result = ConnectivityCheckResult()
    /**
     * True from the moment the speaker check creates a player until preparation succeeds or fails.
     * While it is true, repeated startSpeakerCheck calls are blocked.
     */
    private var isPreparing = false

    init {
        delegate.startAudioManager()
    }

    /**
     * Both the mic-level polling and the 20-second completion timer run on this main-thread
     * handler. Teardown clears every callback on it, including the mic polling.
     */
    val handler = Handler(Looper.getMainLooper());

    private var runnable: Runnable? = null

    /**
     * Registered with the delegate just before the join. It turns transport events into result
     * fields and state notifications.
     */
    private val transportListener: ITransportListener = object : ITransportListener {

        override fun onInitFetched() {
            HMSLogger.d(TAG, "onInitFetched")
            result.signallingReport.isInitConnected = true
            val connectivityState = ConnectivityState.INIT_FETCHED
            result.connectivityState = connectivityState
            connectivityCheckListener?.onConnectivityStateChanged(connectivityState)
        }

        override fun onError(error: HMSException) {
        }

        override fun onCompleted() {
        }

        override fun onWebSocketConnected(websocketUrl: String) {
            HMSLogger.d(TAG, "onWebSocketConnected")
            // Unlike the other callbacks, this one notifies the listener before the result fields
            // are written.
            connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.SIGNAL_CONNECTED)
            result.connectivityState = ConnectivityState.SIGNAL_CONNECTED
            result.signallingReport.isConnected = true
            result.signallingReport.websocketUrl = websocketUrl
        }

        override fun onIceCandidate(candidate: IceCandidate, isPublish: Boolean) {
            // Gathered candidates are appended to either the publish list or the subscribe list,
            // depending on direction.
            if (isPublish) {
                (result.mediaServerReport.publishIceCandidatesGathered as ArrayList<IceCandidate>).add(candidate)
            } else {
                (result.mediaServerReport.subscribeIceCandidatesGathered as ArrayList<IceCandidate>).add(candidate)
            }
        }

        override fun onMediaCaptured() {
            val connectivityState = ConnectivityState.MEDIA_CAPTURED
            result.connectivityState = connectivityState
            connectivityCheckListener?.onConnectivityStateChanged(connectivityState)
        }

        override fun onMediaPublished() {
            val connectivityState = ConnectivityState.MEDIA_PUBLISHED
            result.connectivityState = connectivityState
            connectivityCheckListener?.onConnectivityStateChanged(connectivityState)
        }

        // ICE_ESTABLISHED is announced only once both directions are connected, and it is the
        // second connection that triggers it. For example, if subscribe connects first, the later
        // publish call is the one that emits the state.
        override fun onICEConnected(isPublish: Boolean) {
            HMSLogger.d(TAG, "onICEConnected , isPublish :: $isPublish")
            if (isPublish) {
                result.mediaServerReport.publishICEConnected = true
                result.isPublishICEConnected = true
                if (result.isSubscribeICEConnected) {
                    val connectivityState = ConnectivityState.ICE_ESTABLISHED
                    result.connectivityState =
                        connectivityState
                    connectivityCheckListener?.onConnectivityStateChanged(connectivityState)
                }
            } else {
                result.mediaServerReport.subcribeICEConnected = true
                result.isSubscribeICEConnected = true
                if (result.isPublishICEConnected) {
                    val connectivityState = ConnectivityState.ICE_ESTABLISHED
                    result.connectivityState =
                        connectivityState
                    connectivityCheckListener?.onConnectivityStateChanged(connectivityState)
                }
            }

        }

        override fun onNetworkQuality(networkQuality: Int) {
            // Negative quality values are dropped without being recorded.
            if (networkQuality < 0) {
                return
            }
            if (result.networkQualityValues.isEmpty()) {
                result.networkQualityValues.add(networkQuality.toFloat())
                lastNetworkQualityUpdatedAt = System.currentTimeMillis()
            } else {
                // Before a new value is added, the previous value is repeated once for each whole
                // second it was in effect, which weights the average by time. Example: 4 arrives
                // at t=0 and 2 at t=3.5s, giving [4,4,4,4,2] and an average of 3.6.
                addPendingCQSTillNow()
                result.networkQualityValues.add(networkQuality.toFloat())
            }
            updateAverageCQSInResult()
        }

        // If the event is null, both the local and remote candidates of the selected pair are set
        // to null.
        override fun onSelectedCandidatePairChanged(
            candidatePairChangeEvent: CandidatePairChangeEvent?,
            isPublish: Boolean
        ) {
            if (isPublish) {
                result.mediaServerReport.publishICECandidatePairSelected.local =
                    candidatePairChangeEvent?.local
                result.mediaServerReport.publishICECandidatePairSelected.remote =
                    candidatePairChangeEvent?.remote

            } else {
                result.mediaServerReport.subscribeICECandidatePairSelected.local =
                    candidatePairChangeEvent?.local
                result.mediaServerReport.subscribeICECandidatePairSelected.remote =
                    candidatePairChangeEvent?.remote
            }
        }

    }

    /**
     * Appends the last value once per whole second since the last update, then resets the
     * timestamp to now. Any fractional second is lost; for example, 3.5s adds three copies. When
     * the list is empty, nothing changes, including the timestamp.
     */
    internal fun addPendingCQSTillNow() {
        if (result.networkQualityValues.size > 0) {

            var howlong = (System.currentTimeMillis() - lastNetworkQualityUpdatedAt) / 1000

            val lastVal: Float = result.networkQualityValues.last()
            while (howlong > 0) {
                result.networkQualityValues.add(lastVal)
                howlong--
            }
            lastNetworkQualityUpdatedAt = System.currentTimeMillis();
        }

    }

    /**
     * Reached from a terminal join error, a token failure, or leaving the room. The listener
     * receives the completed result object. Teardown then clears the listener and swaps in a fresh
     * result, so later writes do not touch the reported one.
     */
    internal fun handleTestCompletion() {
        val connectivityState = ConnectivityState.COMPLETED
        result.connectivityState =
            connectivityState
        connectivityCheckListener?.onConnectivityStateChanged(connectivityState)
        connectivityCheckListener?.onCompleted(result)
        tearDownDiagnostic()
    }

    internal fun joinConnectivityTestRoom(token: String?) {
        // The transport listener is added before the join, so the earliest connection events are
        // already captured.
        delegate.addDiagnosticListener(transportListener)
        val config = HMSConfig("diagnostic-test", token)
        HMSCoroutineScope.launch {
            delegate.join(config, object : HMSUpdateListener {
                override fun onError(error: HMSException) {
                    HMSLogger.e(TAG, "error :: " + error.message)
                    result.errors.add(error)
                    // Only terminal errors end the test. Non-terminal errors are just collected in
                    // result.errors.
                    if (error.isTerminal) {
                        HMSLogger.e(TAG, "Terminal error received. Completing the test")
                        handleTestCompletion()
                    }
                }

                override fun onJoin(room: HMSRoom) {
                    HMSLogger.d(TAG, "Joined Diagnostic room");
                    // Each stats report overwrites the previous one, so the result keeps only the
                    // latest cumulative snapshot.
                    delegate.addStatsObserver(object : HMSStatsObserver {
                        override fun onRTCStats(rtcStats: HMSRTCStatsReport) {
                            HMSLogger.d(TAG, "Cumulative stats: $rtcStats")
                            result.mediaServerReport.stats = rtcStats
                        }
                    })

                    // end the connectivity test after 20 seconds
                    handler.postDelayed({
                        // Teardown removes this pending timer, so an early stop or a terminal
                        // error prevents a second completion from the timer.
                        leaveConnectivityTestRoom()
                    }, 20000L)
                }

                override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}

                override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}

                override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
                    HMSLogger.d(TAG, "onTrackUpdate :: $type")

                }

                // Flushes the elapsed seconds at the last known quality, so time spent before the
                // reconnect is counted at that value.
                override fun onReconnecting(error: HMSException) {
                    HMSLogger.e(TAG, "onReconnecting")
                    addPendingCQSTillNow()
                    updateAverageCQSInResult()
                }

                override fun onMessageReceived(message: HMSMessage) {}

                override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}

                override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
            })
        }
    }

    /**
     * Called by the 20-second timer and by stopConnectivityCheck. After the delegate leaves, the
     * remaining seconds are padded and averaged before completion resets the result.
     */
    internal fun leaveConnectivityTestRoom() {
        HMSCoroutineScope.launch {
            delegate.leave()
            HMSLogger.d(TAG, "Left diagnostic room")
            addPendingCQSTillNow()
            updateAverageCQSInResult()
            handleTestCompletion()
        }
    }


    /**
     * Creates a new result, marks it STARTING and stamps the test start time. The listener must
     * already be set for the STARTING notification to reach it.
     */
    private fun setConnectivityCheckValues() {
        result = ConnectivityCheckResult()
        result.connectivityState = ConnectivityState.STARTING
        connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.STARTING)
        result.testTimestamp = System.currentTimeMillis()
    }

    private fun tearDownDiagnostic() {
        // Removes every pending callback, including the completion timer and any mic-level
        // polling.
        handler.removeCallbacksAndMessages(null);
        connectivityCheckListener = null;
        result = ConnectivityCheckResult();
        lastNetworkQualityUpdatedAt = 0;
    }

    /**
     * The average covers every sample, including the padded copies. An empty list leaves the
     * previous score untouched.
     */
    internal fun updateAverageCQSInResult() {
        if (result.networkQualityValues.isNotEmpty()) {
            result.mediaServerReport.connectionQualityScore =
                result.networkQualityValues.average().toFloat()
        }
    }

    /**
     * Start camera check
     */
    fun startCameraCheck(
        cameraFacing: HMSVideoTrackSettings.CameraFacing = HMSVideoTrackSettings.CameraFacing.FRONT,
        listener: HMSCameraCheckListener
        /**
         * Used to listen for camera start success
         */
    ) {

        // The track is fetched and its capturer started inside a coroutine, and the running track
        // is handed to the listener. Only HMSException marks the video-input check as failed.
        HMSCoroutineScope.launch {
            try {
                videoTrack = delegate.getLocalVideoTrack()
                videoTrack!!.capturer.start()
                listener.onVideoTrack(videoTrack!!)
                result.deviceTestReport.videoInputReport.passed = true
            } catch (e: HMSException) {
                listener.onError(e)
                result.deviceTestReport.videoInputReport.passed = false
            }

        }
    }

    /**
     * Start connectivityCheck
     * @param region
     * @param listener
     */
    fun startConnectivityCheck(region: String?, listener: ConnectivityCheckListener) {
        HMSLogger.d(TAG, "startConnectivityCheck called")
        // The listener is assigned before the reset so that the STARTING state is delivered to it.
        connectivityCheckListener = listener
        setConnectivityCheckValues()
        HMSCoroutineScope.launch {
            try {
                val tokenEntity =
                    DiagnosticTokenService.getDiagnosticRoomToken(
                        region,
                        null
                    )
                // If the token entity or token is null, no join happens and completion is never
                // called, so the state stays STARTING.
                val token = tokenEntity?.token
                if (token != null) {
                    joinConnectivityTestRoom(token)
                }
            } catch (e: HMSException) {
                HMSLogger.e(TAG, "Error in getting token from Diagnostic API :: " + e.message)
                result.errors.add(e)
                handleTestCompletion()
            }
        }

    }


    /**
     * Start Microphone check
     * @param context
     * @param listener
     */
    fun startMicCheck(
        context: Context,
        listener: HMSAudioDeviceCheckListener,
    ) {
        // An earlier recorder still holds the microphone, so it is stopped and released first.
        stopMicCheck()
        recorder = MediaRecorder()

        // Polls the recorder's peak amplitude every 10 ms, rescheduling itself until it is removed
        // from the handler.
        runnable = Runnable {
            try {
                // MediaRecorder reports the peak amplitude since its previous read. A null
                // recorder reports 0.
                val value = recorder?.maxAmplitude ?: 0
                listener.onAudioLevelChanged(value = value)
                runnable?.let { handler.postDelayed(it, 10) }
            } catch (ex: IllegalStateException) {
                // recorder is not initialized yet
            }
        }
        try {
            recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            runnable?.let { handler.postDelayed(it, 10) }
            recorder?.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
            // A fixed file name in the app cache directory, overwritten by every mic check.
            val file = File(context.cacheDir, "MediaUtil#micAvailTestFile").absolutePath
            recordingPath = file
            recorder?.setOutputFile(file)
            recorder?.prepare()
            recorder?.start()
            // Success is reported only after start returns. Any exception before that goes to the
            // catch block.
            listener.onSuccess()
            result.deviceTestReport.audioInputReport.passed = true
        } catch (ex: Exception) {
            // Falls back to a fixed message when the exception message is null or empty.
            val errMessage = ex.message?.takeIf { it.isNotEmpty() } ?: "Exception in starting mic"
            listener.onError(
                error = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                    action = ErrorFactory.Action.TRACK,
                    source = "microphone",
                    description = errMessage,
                    isTerminal = false,
                )
            )
            result.deviceTestReport.audioInputReport.passed = false
            // Releases the recorder that failed and stops the polling that was scheduled before
            // setup.
            stopMicCheck()
        }
    }

    /**
     * Start Speaker check
     * Plays the recorded file in the micTest.
     */
    fun startSpeakerCheck() {
        // A second call while audio is playing or still preparing does nothing.
        if (mp?.isPlaying == true || isPreparing) {
            return
        }
        try {
            // Releases any earlier player before a new one is created.
            mp?.release()
            mp = MediaPlayer()
            isPreparing = true
            //if recording success, then play the recorded file
            if (!recordingPath.isNullOrEmpty()) {
                mp?.setDataSource(recordingPath)
            } else {
                //if recording failed , then play a source file from network
                mp?.setDataSource(
                    "https://audio.example/test-audio.wav"
                )
            }
            // Playback begins only once asynchronous preparation finishes, and only then is
            // isPreparing cleared.
            mp?.setOnPreparedListener {
                it.start()
                isPreparing = false
            }
            // Returning true tells MediaPlayer the error was handled, so its completion callback
            // is not invoked.
            mp?.setOnErrorListener { _, _, _ ->
                isPreparing = false
                result.deviceTestReport.audioOutputReport.passed = false
                true
            }
            mp?.prepareAsync()
            // Marked passed as soon as async preparation is queued. A later preparation or
            // playback error marks it failed.
            result.deviceTestReport.audioOutputReport.passed = true
        } catch (ex: IOException) {
            HMSLogger.e(TAG, " error while playing :${ex.message}")
            isPreparing = false
            result.deviceTestReport.audioOutputReport.passed = false
        }
    }

    /**
     * stops camera check
     */
    fun stopCameraCheck() {
        // Stops capturing but keeps the track, so the same videoTrack reference remains available.
        videoTrack?.stopCapturing()
    }

    /**
     * Stops connectivity check
     */
    fun stopConnectivityCheck() {
        HMSLogger.d(TAG, "stopConnectivityCheck called")
        // Leaves right away, which completes the test and tears it down. The pending 20-second
        // timer is cleared by that teardown.
        leaveConnectivityTestRoom()
    }

    /**
     * Stops the microphone check
     */
    fun stopMicCheck() {
        // Removes only the level polling, so a running connectivity check keeps its 20 second timer.
        runnable?.let { handler.removeCallbacks(it) }
        try {
            // stop throws when the recorder never started.
            recorder?.stop()
        } catch (e: RuntimeException) {
            // the recorder never started, or recorded nothing
        }
        // Release and null together let the next mic check build a new recorder without calling
        // into the old one.
        recorder?.release()
        recorder = null
    }

    /**
     * Stops the speaker check
     */
    fun stopSpeakerCheck() {
        try {
            // stop throws IllegalStateException if the player never reached a playable state.
            mp?.stop()
        } catch (e: IllegalStateException) {
            // ignore this
        }
        // Releasing and clearing the flag lets the next startSpeakerCheck create a fresh player.
        mp?.release()
        mp = null
        isPreparing = false
    }
}
