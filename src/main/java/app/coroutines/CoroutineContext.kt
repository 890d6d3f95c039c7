package app.coroutines

/**
 * An immutable chain of elements, at most one per key. Element is a chain of one, CombinedContext
 * a chain of two or more, EmptyCoroutineContext the chain of none.
 */
interface CoroutineContext {
    /**
     * Folds the elements from the oldest to the newest.
     */
    fun <R> fold(initial: R, operation: Operation<R>): R

    operator fun get(key: Key<*>): Element?

    fun minusKey(key: Key<*>): CoroutineContext

    /**
     * An element of context replaces the element under the same key here.
     */
    operator fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else context.fold(this, ContextFold(1))
}
