/*
 * Suspending callable that runs owner.runStep() once each time it is invoked.
 */
package app.internal

class StepRunner(private val owner: ValuePost) {
    suspend operator fun invoke() {
        owner.runStep()
    }
}
