/*
 * One application-wide scope whose coroutines run on the Dispatchers.IO thread pool, off the main
 * thread.
 */
package live.hms.video.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The SDK's own scope. A failing job does not cancel the others.
 */
object HMSCoroutineScope : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
}
