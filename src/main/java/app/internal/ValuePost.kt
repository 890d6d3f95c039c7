package app.internal

import kotlinx.coroutines.channels.SendChannel

/**
 * Each step posts value to sink, suspending while sink is full; a closed sink throws.
 */
class ValuePost(val value: Any?, val sink: SendChannel<Any?>) {
    suspend fun runStep() {
        sink.send(value)
    }
}
