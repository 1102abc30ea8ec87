/*
 * Produces a value on demand, with the position code choosing which computation runs and how the
 * caller object is cast. The one-argument constructor always selects the list-returning branch.
 */
package app.downloads

import androidx.fragment.app.z1_2
import java.math.BigInteger
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.flow.Flow
import s1.e_2
import w9.l_2

class DeferredValue(
    private val position: Int,
    private val caller: Any
) : () -> Any? {

    constructor(function: () -> Any?) : this(2, function)

    override fun invoke(): Any? {
        when(position) {
            0 -> {
                val source = caller as z1_2
                return (source.q.viewModelStore)
            }
            1 -> {
                val b = caller as e_2
                // Packs three values into one number as e·2^64 + q·2^32 + r, so e=1, q=2, r=3
                // gives 2^64 + 2·2^32 + 3.
                return BigInteger.valueOf(b.e.toLong()).shiftLeft(32)
                    .or(BigInteger.valueOf(b.q.toLong())).shiftLeft(32)
                    .or(BigInteger.valueOf(b.r.toLong()))
            }
            2 -> {
                return try {
                    (caller as () -> Any?).invoke() as List<*>
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList<Any?>()
                }
            }
            3 -> {
                val source = caller as l_2
                // Throws if e is null, and every element of a() must be an X509Certificate or the
                // cast fails.
                return source.e!!.a().map { it as X509Certificate }
            }
            else -> {
                // Returns an all-null array with the same length as the Flow array.
                return arrayOfNulls<y1.c_2>((caller as Array<Flow<*>>).size)
            }
        }
    }

}
