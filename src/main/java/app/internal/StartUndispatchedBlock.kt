package app.internal

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The body CameraDebugUtils.startUndispatched launches: runs block holding the owner's mutex
 * (CloseableRunner). Started undispatched, it reaches the lock in the calling thread, so blocks
 * take the lock in call order. completion (the creation-time continuation slot) is not kept.
 */
class StartUndispatchedBlock(
    private val owner: TaggedDelegate,
    private val block: suspend CoroutineScope.() -> Any?,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        CloseableRunner(owner, block)(scope)
    }
}
