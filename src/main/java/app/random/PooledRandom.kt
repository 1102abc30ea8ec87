/*
 * Supplies Random instances taken from an ObjectPool built with argument 3.
 */
package app.random

import app.pool.ObjectPool
import java.util.Random

class PooledRandom : RandomBase() {
    @JvmField
    val randoms = ObjectPool(3)

    override fun getRandom(): Random {
        return randoms.get() as Random
    }
}
