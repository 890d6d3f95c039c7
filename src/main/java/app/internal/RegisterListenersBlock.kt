package app.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/**
 * Launches one child per listener of owner in the receiving scope. completion is not kept.
 */
class RegisterListenersBlock(private val owner: ListenerHost, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (listener in owner.listeners) {
            scope.launch { listener() }
        }
    }
}
