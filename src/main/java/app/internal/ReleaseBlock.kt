package app.internal

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Closes the resource unless a holder came back or it was closed since the release was scheduled.
 * completion is not kept.
 */
class ReleaseBlock(private val resource: SharedResource, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        synchronized(resource.lock) {
            if (resource.closed || resource.refCount != 0) return
            resource.closed = true
            resource.job = null
        }
        resource.resource.close()
    }
}
