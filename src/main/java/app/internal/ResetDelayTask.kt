/*
 * After a one-second delay, releases the owner's semaphore only if it is not already released and
 * its use count is zero.
 */
package app.internal

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore

class ResetDelayTask(val owner: IdleResource) {
    suspend operator fun invoke() {
        delay(1000L)
        synchronized(owner.lock) {
            // The check and the flag update share the lock, so at most one task performs the
            // release.
            if (owner.released || owner.useCount != 0) return
            owner.releaseJob = null
            owner.released = true
        }
        (owner.resource as Semaphore).release()
    }
}
