package app.internal

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/**
 * Where DelayedLaunch starts its job: in scope, with context added.
 */
class TimedTaskRunner(val scope: CoroutineScope, val context: CoroutineContext)
