/*
 * Starts the block as an async task in the owner's scope and context, then waits at most
 * delayMillis for its result.
 */
package app.internal

import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

class DelayedLaunch(private val owner: TimedTaskRunner, private val block: suspend () -> Any?, private val delayMillis: Long) {
    suspend operator fun invoke(): Any? {
        val deferred = owner.scope.async(owner.context) { BlockRunner(block)() }
        // On expiry withTimeout throws TimeoutCancellationException; the async task belongs to
        // owner.scope, so the timeout does not cancel it.
        return withTimeout(delayMillis) { AwaitCall(deferred)() }
    }
}
