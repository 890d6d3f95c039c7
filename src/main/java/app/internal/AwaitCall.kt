package app.internal

import kotlinx.coroutines.Deferred

/**
 * Suspends until the deferred completes, then returns its value or rethrows its failure.
 */
class AwaitCall(val scope: Deferred<*>) {
    suspend operator fun invoke() = scope.await()
}
