package app.coroutines

/**
 * One step of CoroutineContext.fold: combines the value so far with the next element.
 */
fun interface Operation<R> {
    operator fun invoke(acc: R, element: Element): R
}
