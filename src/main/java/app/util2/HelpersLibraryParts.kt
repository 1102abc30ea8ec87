package app.util2

import android.content.Context
import bytes.ImmutableBytes
import com.google.android.gms.internal.cloudmessaging.zzb
import com.google.android.gms.internal.common.zze
import database.HelperCallback
import digest.DigestContainer
import hexcodec.HexDigits
import pool.PoolFactory
import rpc.RpcUtil
import rpc.SharedResource
import sqlite.HelperConfiguration
import sqlite.OpenHelper
import sqlite.OpenHelperFactory
import sqliteframework.FrameworkHelper
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The parts of [Helpers] that are library code: okio's ByteString factories (its internal
 * constructor and hex table), the sqlite-framework open helper factory (its internal helper
 * class), gRPC's shared executor resource, Glide's pooled SHA-256 digest container (package-
 * private) and two Google Play services interfaces. They stay out of the build; nothing in the
 * app calls them.
 */
open class HelpersLibraryParts(@JvmField val type: Int) : OpenHelperFactory, zzb, zze, SharedResource, PoolFactory {

    companion object {
        @JvmStatic
        fun decodeBase64(base64: String): ImmutableBytes? {
            var limit: Int = base64.length
            // Ignore trailing padding and whitespace
            while (limit > 0) {
                val last = base64[limit - 1]
                if (last != '=' && last != '\n' && last != '\r' && last != ' ' && last != '\t') break
                limit--
            }
            // Long math keeps limit * 6 from overflowing. The count includes interior whitespace,
            // so it can overestimate and is trimmed at the end. For example, "QUJD" gives 4 * 6 /
            // 8 = 3 bytes.
            val outSize: Int = (limit * 6L / 8L).toInt()
            var out = ByteArray(outSize)
            var outCount = 0
            var pos = 0
            var buffer = 0
            var inIndex = 0
            while (inIndex < limit) {
                val char2 = base64[inIndex].code
                val base64Digit: Int
                // Both the standard and URL-safe alphabets are accepted: '+' or '-' map to 62, and
                // '/' or '_' map to 63. 'a'..'z' map to 26..51 and '0'..'9' to 52..61.
                if (char2 in 65..90) {
                    base64Digit = char2 - 65
                } else if (char2 in 97..122) {
                    base64Digit = char2 - 71
                } else if (char2 in 48..57) {
                    base64Digit = char2 + 4
                } else if (char2 == 43 || char2 == 45) {
                    base64Digit = 62
                } else if (char2 == 47 || char2 == 95) {
                    base64Digit = 63
                } else if (char2 == 10 || char2 == 13 || char2 == 32 || char2 == 9) {
                    inIndex++
                    continue
                } else {
                    // Any other character, including '=' before the trailing run, makes the whole
                    // decode return null.
                    return null
                }
                // Older bits keep shifting out of the Int. Only the low 24 bits are ever read, so
                // that overflow does no harm.
                buffer = buffer shl 6 or base64Digit
                pos++
                // Every four digits give three bytes
                if (pos % 4 == 0) {
                    out[outCount] = (buffer shr 16).toByte()
                    outCount++
                    out[outCount] = (buffer shr 8).toByte()
                    outCount++
                    out[outCount] = buffer.toByte()
                    outCount++
                }
                inIndex++
            }

            // One leftover digit is only 6 bits and cannot form a byte, so it is rejected. Two
            // digits (12 bits) give one byte. Three digits (18 bits) give two bytes after shifting
            // to 24 bits. Leftover low bits are dropped without checking.
            when (pos % 4) {
                1 -> return null
                2 -> {
                    out[outCount] = (buffer shl 12 shr 16).toByte()
                    outCount++
                }
                3 -> {
                    buffer = buffer shl 6
                    out[outCount] = (buffer shr 16).toByte()
                    outCount++
                    out[outCount] = (buffer shr 8).toByte()
                    outCount++
                }
            }
            // Trims the array when interior whitespace made outSize too large.
            if (outCount != outSize) out = Arrays.copyOf(out, outCount)
            return ImmutableBytes(out)
        }

        @JvmStatic
        fun decodeHex(s: String): ImmutableBytes {
            // An odd length throws IllegalArgumentException.
            require(s.length % 2 == 0) { "Unexpected hex string: $s" }
            val out = ByteArray(s.length / 2)
            for (i in out.indices) {
                val d1 = HexDigits.decodeDigit(s[i * 2]) shl 4
                val d2 = HexDigits.decodeDigit(s[i * 2 + 1])
                // d1 is already the high nibble, so "a5" gives 0xa5.
                out[i] = (d2 + d1).toByte()
            }
            return ImmutableBytes(out)
        }

        @JvmStatic
        fun encodeUtf8(s: String): ImmutableBytes {
            val byteString = ImmutableBytes(s.toByteArray(Charsets.UTF_8))
            // Keeps the source string next to its encoded bytes.
            byteString.utf8 = s
            return byteString
        }

        @JvmStatic
        fun ofBytes(data: ByteArray): ImmutableBytes {
            val byteCount = data.size
            android.support.v4.media.session.g_2.g(data.size, 0, byteCount)
            // The copy means later writes to data never change the returned bytes.
            return ImmutableBytes(data.copyOfRange(0, byteCount))
        }
    }

    override fun close(i: Any?) {
        // A non-executor argument throws ClassCastException. shutdown does not wait, but queued
        // tasks still run.
        i as ExecutorService
        i.shutdown()
    }

    override fun createOpenHelper(config: HelperConfiguration): OpenHelper {
        return FrameworkHelper(
            config.context as Context,
            config.name as String,
            config.callback as HelperCallback,
            config.useNoBackupDirectory,
            config.allowDataLossOnRecovery
        )
    }

    override fun create(): Any? {
        return when (type) {
            // The cached pool grows on demand and reuses idle threads, which are named by the
            // given pattern.
            21 -> Executors.newCachedThreadPool(RpcUtil.threadFactory("grpc-okhttp-%d"))
            else ->
                try {
                    // Every Java platform must provide SHA-256, so the catch only turns the
                    // checked exception into an unchecked one.
                    DigestContainer(MessageDigest.getInstance("SHA-256"))
                } catch (e: NoSuchAlgorithmException) {
                    throw RuntimeException(e)
                }
        }
    }
}
