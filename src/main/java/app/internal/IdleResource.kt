package app.internal

import kotlinx.coroutines.Job

/**
 * A resource in use by useCount holders. ResetDelayTask, run as releaseJob, releases it once it
 * has been idle for a second; released is then true. The fields are guarded by lock.
 */
class IdleResource(val resource: Any) {
    val lock = Any()
    var released = false
    var useCount = 0
    var releaseJob: Job? = null
}
