package app.coroutines

/**
 * A context that holds only itself, under its key.
 */
interface Element : CoroutineContext {
    val key: Key<*>

    override fun <R> fold(initial: R, operation: Operation<R>): R = operation.invoke(initial, this)

    override fun get(key: Key<*>): Element? = if (this.key == key) this else null

    override fun minusKey(key: Key<*>): CoroutineContext = if (this.key == key) EmptyCoroutineContext else this
}
