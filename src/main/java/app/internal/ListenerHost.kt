package app.internal

/**
 * The listeners ListenerRegistrar runs, each as its own child.
 */
class ListenerHost(val listeners: List<suspend () -> Unit>)
