package app.coroutines

/**
 * Names the one element of type E a context may hold.
 */
interface Key<E : Element>
