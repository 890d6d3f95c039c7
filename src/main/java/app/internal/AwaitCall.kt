/*
 * Suspending callable that awaits the wrapped Deferred and returns its result.
 */
package app.internal

import kotlinx.coroutines.Deferred

class AwaitCall(val deferred: Deferred<*>) {
    suspend operator fun invoke() = deferred.await()
}
