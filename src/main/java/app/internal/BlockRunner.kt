/*
 * Suspending callable that runs the stored block and returns its result.
 */
package app.internal

class BlockRunner(val block: suspend () -> Any?) {
    suspend operator fun invoke(): Any? = block.invoke()
}
