/*
 * Holds a value that is computed on a dedicated HandlerThread and lets coroutines suspend until it
 * is ready. initialize posts the block to that thread and completes the deferred with its result,
 * and get awaits it. reset swaps in a fresh deferred, so later get calls wait for the next
 * initialize.
 */
package live.hms.video.factories

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import kotlinx.coroutines.CompletableDeferred

class SafeVariable<T> {
    private var deferred: CompletableDeferred<T> = CompletableDeferred()

    // The value is produced on this dedicated thread
    private val safeHandlerThread: HandlerThread by lazy {
        HandlerThread("safe-variable-thread").also { it.start() }
    }

    fun initialize(block: () -> T) {
        this.safeHandler.post {
            var startTime = System.currentTimeMillis()
            val result = block()
            deferred.complete(result)
            Log.d(
                "Profiling",
                " Time taken (:SafeVariable>webrtc>initialize): ${System.currentTimeMillis() - startTime}ms" + " thread name ${Thread.currentThread().name}"
            )
        }
    }

    suspend fun get(): T {
        return deferred.await()
    }

    /**
     * Created lazily on first use, which also starts the handler thread.
     */
    private val safeHandler: Handler by lazy {
        Handler(safeHandlerThread.looper)
    }

    /**
     * Callers already suspended on the old deferred keep it. A block posted before reset but run
     * after it completes the new deferred, because the field is read when the block runs.
     */
    fun reset() {
        deferred = CompletableDeferred()
    }
}
