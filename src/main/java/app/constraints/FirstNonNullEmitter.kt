package app.constraints

import kotlinx.coroutines.flow.FlowCollector

class FirstNonNullEmitter(
    private val collector: FlowCollector<StateResult>,
    private val values: Array<out StateResult?>
) {
    /**
     * A null entry matches the predicate, ends the search and becomes StateEmpty, so later values
     * are ignored.
     */
    suspend fun run() {
        // Emits the first value that is not StateEmpty, or StateEmpty when there is none.
        val first = values.firstOrNull { it != StateEmpty } ?: StateEmpty
        collector.emit(first)
    }
}
