/*
 * Zero-argument function whose result is chosen by kind, with target cast to whatever that kind
 * expects; the one-argument constructor sets kind 2.
 */
package app.downloads.ui

import androidx.fragment.app.z1_2
import combine.CombinedValue
import connection.PooledConnection
import java.math.BigInteger
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.flow.Flow
import version.ReleaseVersion

class LazyValueProvider(val kind: Int, val target: Any?) : Lambda<Any?>(0), () -> Any? {

    constructor(block: () -> Any?) : this(2, block)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> (target as z1_2).q.viewModelStore
            1 -> {
                // Packs the version as major·2^64 + minor·2^32 + patch, e.g. 1.2.3 gives 2^64 +
                // 2·2^32 + 3; the ordering holds only while minor and patch stay between 0 and
                // 2^32 − 1.
                val version = target as ReleaseVersion
                BigInteger.valueOf(version.major.toLong()).shiftLeft(32).or(BigInteger.valueOf(version.minor.toLong())).shiftLeft(32).or(BigInteger.valueOf(version.patch.toLong()))
            }
            2 -> {
                // Only SSLPeerUnverifiedException yields an empty list; a result that is not a
                // List still throws.
                try {
                    (target as () -> Any?).invoke() as List<*>
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList<Any?>()
                }
            }
            3 -> {
                // Throws if the connection has no handshake.
                val handshake = (target as PooledConnection).handshake!!
                handshake.peerCertificates().map { it as X509Certificate }
            }
            else -> arrayOfNulls<CombinedValue>((target as Array<Flow<*>>).size)
        }
    }
}
