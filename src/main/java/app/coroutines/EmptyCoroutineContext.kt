package app.coroutines

import java.io.Serializable

/**
 * The context without elements; adding a context to it returns that context.
 */
object EmptyCoroutineContext : CoroutineContext, Serializable {
    override fun <R> fold(initial: R, operation: Operation<R>): R = initial

    override fun get(key: Key<*>): Element? = null

    override fun minusKey(key: Key<*>): CoroutineContext = this

    override fun plus(context: CoroutineContext): CoroutineContext = context

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"
}
