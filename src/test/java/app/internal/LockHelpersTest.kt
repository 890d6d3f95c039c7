/*
 * Tests coroutine helpers built around a kotlinx Mutex, which TaggedDelegate(0) supplies through
 * its delegate field. LockWithoutOwnerFunction locks a mutex and suspends while the mutex is held.
 * CloseableRunner runs a block with the owner's mutex held and unlocks it even when the block
 * fails. CameraDebugUtils.startUndispatched launches blocks that run under that mutex one after
 * another.
 */
package app.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class LockHelpersTest {
    @Test
    fun lockWithoutOwnerFunctionLocksAtOnceOrOnceFreed() = runBlocking {
        val lock = LockWithoutOwnerFunction.INSTANCE as suspend (Mutex) -> Unit
        val mutex = Mutex()
        lock(mutex)
        assertTrue(mutex.isLocked)
        // UNDISPATCHED runs the waiter up to its lock call immediately, so the waiter is already
        // suspended on the held mutex when isActive is checked.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock(mutex) }
        assertTrue(waiter.isActive)
        mutex.unlock()
        waiter.join()
        // After unlock the waiter acquires the lock, so the mutex is held again, this time by the
        // waiter.
        assertTrue(mutex.isLocked)
    }

    @Test
    fun closeableRunnerHoldsTheMutexAndReleasesItWhenTheBodyThrows() = runBlocking {
        val owner = TaggedDelegate(0)
        val mutex = owner.delegate as Mutex
        var held = false
        CloseableRunner(owner) { held = mutex.isLocked }(this)
        assertTrue(held)
        // The block saw the mutex held, and the mutex is free again once the runner returns.
        assertFalse(mutex.isLocked)

        val failure = try {
            CloseableRunner(owner) { throw IOException("body") }(this)
            null
        } catch (e: IOException) {
            e
        }
        assertEquals("body", failure?.message)
        // The body's exception reaches the caller unchanged, and the mutex is still unlocked
        // afterwards.
        assertFalse(mutex.isLocked)
    }

    @Test
    fun startUndispatchedTakesTheLockInTheCallingThreadThenRunsTheBlock() = runBlocking {
        val owner = TaggedDelegate(0)
        val mutex = owner.delegate as Mutex
        val order = mutableListOf<String>()
        fun block(name: String): suspend CoroutineScope.() -> Any? = {
            order += name
            yield()
            order += "$name done"
        }
        CameraDebugUtils.startUndispatched(owner, this, block("first") as Function2<*, *, *>)
        // Up to its first suspension the launch ran here, before the call returned: the lock is taken.
        assertTrue(mutex.isLocked)
        // order is still empty, so the block itself has not begun by the time the call returns.
        assertTrue(order.isEmpty())
        CameraDebugUtils.startUndispatched(owner, this, block("second") as Function2<*, *, *>)
        coroutineContext.job.children.forEach { it.join() }
        // The second block starts only after the first releases the lock, so their steps do not
        // interleave even though each block yields midway.
        assertEquals(listOf("first", "first done", "second", "second done"), order)
        assertFalse(mutex.isLocked)
    }
}
