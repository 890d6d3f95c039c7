/*
 * Exercises small suspend-call wrappers, each called through invoke and judged by the value it
 * returns or the exception it lets through. DelayedLaunch runs a block through TimedTaskRunner
 * under a timeout, and StepRunner with ValuePost sends a value into a channel. AwaitCall awaits a
 * Deferred, and BlockRunner invokes a block. ListenerRegistrar starts a ListenerHost's listeners,
 * and ResetDelayTask decides after a one-second wait whether to release an IdleResource. failureOf
 * captures the thrown exceptions so the tests can assert on them.
 */
package app.internal

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException
import kotlin.coroutines.EmptyCoroutineContext

class CoroutineHelpersTest {
    /**
     * Runs the call and returns what it threw, or null on success, so tests can assert on an
     * exception's type or message without writing their own try blocks.
     */
    private suspend fun failureOf(call: suspend () -> Any?): Throwable? =
        try {
            call()
            null
        } catch (e: Throwable) {
            e
        }

    @Test
    fun delayedLaunchReturnsInTimeAndTimesOutWithoutCancellingTheJob() = runBlocking {
        val job = Job()
        // The runner's scope uses the test's own Job on Dispatchers.Default, so a block it
        // launches outlives a timed-out call and can still be awaited through job.
        val runner = TimedTaskRunner(CoroutineScope(job + Dispatchers.Default), EmptyCoroutineContext)
        assertEquals(42, DelayedLaunch(runner, { 42 }, 1000L)())

        var finished = false
        val late = DelayedLaunch(runner, { delay(200L); finished = true }, 20L)
        // The 20 ms limit runs out before the 200 ms block finishes. The call throws
        // TimeoutCancellationException while the block is still pending, so finished stays false.
        assertTrue(failureOf { late() } is TimeoutCancellationException)
        assertFalse(finished)
        // complete() lets job finish once its children are done. join then waits for the late
        // block, which sets finished, and the job ends completed rather than cancelled.
        job.complete()
        job.join()
        assertTrue(finished)
        assertFalse(job.isCancelled)
    }

    @Test
    fun stepAwaitAndBlockPassValuesAndFailures() = runBlocking {
        val sink = Channel<Any?>(1)
        // The channel has room for one element, so this send completes without a waiting receiver.
        StepRunner(ValuePost("photo", sink))()
        assertEquals("photo", sink.receive())
        sink.close()
        // After close, the same kind of send reports ClosedSendChannelException to the caller.
        assertTrue(failureOf { StepRunner(ValuePost("late", sink))() } is ClosedSendChannelException)

        assertEquals(7, AwaitCall(CompletableDeferred(7))())
        val failed = CompletableDeferred<Int>()
        failed.completeExceptionally(IOException("gone"))
        // A Deferred that completed exceptionally rethrows its cause from await, so the message
        // "gone" reaches the caller.
        assertEquals("gone", failureOf { AwaitCall(failed)() }?.message)

        assertEquals("done", BlockRunner { "done" }())
        assertEquals("bad", failureOf { BlockRunner { throw IOException("bad") }() }?.message)
    }

    @Test
    fun listenerRegistrarLetsAFailingChildLeaveItsSiblingsRunning() {
        var caught: Throwable? = null
        var sibling = false
        // caught records the first listener's failure through the handler. sibling shows the
        // second listener still finished its 50 ms delay after that failure.
        runBlocking(CoroutineExceptionHandler { _, e -> caught = e }) {
            val host = ListenerHost(listOf({ throw IOException("listener") }, { delay(50L); sibling = true }))
            ListenerRegistrar(host)()
        }
        assertEquals("listener", caught?.message)
        assertTrue(sibling)
    }

    @Test
    fun resetDelayTaskReleasesAfterASecondUnlessUsedOrReleased() = runBlocking {
        // The semaphore starts with its only permit taken, so availablePermits reveals whether a
        // release happened.
        fun idle(useCount: Int, released: Boolean) =
            IdleResource(Semaphore(1, 1)).also {
                it.useCount = useCount
                it.released = released
                it.releaseJob = Job()
            }
        val unused = idle(0, false)
        val used = idle(1, false)
        val done = idle(0, true)
        // The three one-second waits run side by side.
        listOf(unused, used, done).map { async { ResetDelayTask(it)() } }.forEach { it.await() }

        // The resource with no uses and no earlier release is released: its flag is set,
        // releaseJob is cleared and the permit comes back.
        assertTrue(unused.released)
        assertNull(unused.releaseJob)
        assertEquals(1, (unused.resource as Semaphore).availablePermits)
        // The used resource and the already released one both keep the permit taken and their
        // releaseJob, and the used one also stays unreleased.
        for (kept in listOf(used, done)) {
            assertEquals(0, (kept.resource as Semaphore).availablePermits)
            assertTrue(kept.releaseJob != null)
        }
        assertFalse(used.released)
    }
}
