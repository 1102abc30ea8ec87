package app.download2

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

class IndexChangeSender(
    private val holder: Ref.IntRef,
    private val channel: Channel<Int>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Compare against the last value we sent to detect changes in progress.
        if (index != holder.element) {
            // The holder is updated before trySend, so a value the channel refuses is dropped and
            // not retried.
            holder.element = index
            channel.trySend(index)
        }
    }
}
