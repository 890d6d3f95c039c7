/*
 * Runs the owner's listener registration block inside supervisorScope, so one failing child does
 * not cancel the others.
 */
package app.internal

import kotlinx.coroutines.supervisorScope

class ListenerRegistrar(private val owner: ListenerHost) {
    suspend operator fun invoke() {
        supervisorScope(RegisterListenersBlock(owner, null))
    }
}
