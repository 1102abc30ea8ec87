/*
 * Supplies the calling thread's own ThreadLocalRandom generator, so threads don't share one.
 */
package app.random.local

import app.random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomBase() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
