/*
 * Runs a body while holding the owner's Mutex: it acquires the lock, runs the body in a child
 * coroutineScope, and releases the lock in finally whether the body returns or throws.
 */
package app.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

class CloseableRunner(private val owner: TaggedDelegate, val body: suspend CoroutineScope.() -> Any?) {
    suspend operator fun invoke(it: CoroutineScope) {
        // Cancellation is checked before locking, so a cancelled caller never takes the lock.
        it.coroutineContext.ensureActive()
        val mutex = owner.delegate as Mutex
        // Runs the lock action; when it finishes without suspending, resumes through the dispatcher.
        suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
            if ((LockWithoutOwnerFunction.INSTANCE as suspend Mutex.() -> Unit).startCoroutineUninterceptedOrReturn(mutex, continuation) !== COROUTINE_SUSPENDED) {
                continuation.intercepted().resume(Unit)
            }
            // Always reports suspension, so the caller resumes only through the continuation.
            COROUTINE_SUSPENDED
        }
        try {
            coroutineScope(body)
        } finally {
            mutex.unlock()
        }
    }
}
