/*
 * Links coroutine context elements into a list that grows to the left: each node holds one element
 * plus everything added before it. Lookups walk from the newest element leftward, minusKey
 * rebuilds only the part of the chain that changes, and equality compares element sets regardless
 * of order. Most methods assume the leftmost link is a single element, not another
 * CombinedContext.
 */
package app.coroutines

import app.coroutines.Operation
import java.io.Serializable

class CombinedContext(
    val element: Element,
    val left: CoroutineContext,
) : CoroutineContext, Serializable {
    /**
     * Folds the left part first, so the operation sees elements from oldest to newest.
     */
    override fun <R> fold(
        initial: R,
        operation: Operation<R>,
    ): R = operation.invoke(left.fold(initial, operation), element)

    /**
     * Walks leftward one node at a time instead of recursing, and returns the first element whose
     * key matches.
     */
    override fun get(key: Key<*>): Element? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Returns left directly when this node holds the key; when nothing to the left changes, the
     * same instance is returned.
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            // When removal leaves nothing on the left, the lone element stands in for the whole
            // context rather than being wrapped.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    /**
     * Adding an empty context returns this unchanged; otherwise every element of context is folded
     * into this through ContextFold(1).
     */
    override fun plus(context: CoroutineContext): CoroutineContext {
        if (context === EmptyCoroutineContext) return this
        return context.fold<CoroutineContext>(this, ContextFold(1))
    }

    private fun size(): Int {
        // Starts at 2 because this node holds one element and the final non-combined left link
        // holds another; e.g. a chain A, B, C gives 3.
        var count = 2
        var cur = left
        while (cur is CombinedContext) {
            count++
            cur = cur.left
        }
        return count
    }

    private fun contains(element: Element): Boolean = get(element.key) == element

    /**
     * Equal sizes plus every element of this being found in other make the two contexts equal,
     * whatever order the elements were added in.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext || other.size() != size()) return false
        var cur = this
        while (true) {
            if (!other.contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return other.contains(next as Element)
            }
        }
    }

    /**
     * Adds the element hashes, so the result does not depend on element order and stays consistent
     * with equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * For example, elements A then B print as "[A, B]".
     */
    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
