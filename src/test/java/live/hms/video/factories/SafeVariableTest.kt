/*
 * Checks that SafeVariable runs its initializer on a thread named safe-variable-thread, that get
 * waits for the 200 ms initializer, and that after reset a new initializer supplies the value.
 */
package live.hms.video.factories

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeVariableTest {

    @Test
    fun initializeRunsOnItsThreadGetWaitsAndResetStartsOver() = runBlocking {
        val variable = SafeVariable<String>()
        variable.initialize {
            Thread.sleep(200)
            Thread.currentThread().name
        }
        assertEquals("safe-variable-thread", variable.get())

        variable.reset()
        variable.initialize { "second" }
        assertEquals("second", variable.get())
    }
}
