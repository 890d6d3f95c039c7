package app.coroutines

/**
 * Kind 1 is the step of CoroutineContext.plus: the element drops any element under its key from
 * the chain so far and becomes the newest element.
 */
class ContextFold(val kind: Int) : Operation<CoroutineContext> {
    override fun invoke(acc: CoroutineContext, element: Element): CoroutineContext {
        val removed = acc.minusKey(element.key)
        return if (removed === EmptyCoroutineContext) element else CombinedContext(element, removed)
    }
}
