/*
 * Checks that a MutexGuard releases what it guards exactly once. The guarded object is either a
 * locked Mutex or a SharedResource whose shared count starts a close job when it reaches zero.
 */
package app.internal

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MutexGuardTest {
    @Test
    fun releasesOnceForAMutexAndForASharedCount() = runBlocking {
        val mutex = Mutex(true)
        val guard = MutexGuard(mutex)
        assertFalse(guard.isReleased)
        assertTrue(guard.release())
        assertFalse(mutex.isLocked)
        // A second release neither unlocks again nor throws.
        assertFalse(guard.release())
        assertTrue(guard.isReleased)

        var closes = 0
        val shared = SharedResource(this) { closes++ }
        shared.refCount = 2
        // Two guards share one count of 2. Each first release lowers it by one, and a repeat
        // release by the same guard changes nothing.
        val first = MutexGuard(shared)
        val second = MutexGuard(shared)
        assertTrue(first.release())
        assertFalse(first.release())
        assertEquals(1, shared.refCount)
        assertEquals(null, shared.job)
        assertTrue(second.release())
        assertEquals(0, shared.refCount)
        // When the count reaches zero, job is started; joining it shows the close callback ran
        // once and the resource is marked closed.
        shared.job!!.join()
        assertTrue(shared.closed)
        assertEquals(1, closes)
    }
}
