package app.internal

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The body CameraDebugUtils.startUndispatched launches: runs block in the launched coroutine's
 * scope. owner and completion (the creation-time continuation slot) are not kept.
 */
class StartUndispatchedBlock(
    owner: TaggedDelegate,
    private val block: suspend CoroutineScope.() -> Any?,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block(scope)
    }
}
