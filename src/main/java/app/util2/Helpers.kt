package app.util2

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.TypedArray
import android.graphics.Path
import android.graphics.Rect
import android.text.TextUtils
import androidx.core.text.PrecomputedTextCompat
import androidx.core.util.Preconditions
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import bytes.ImmutableBytes
import calendar.CalendarStyleables
import com.google.android.gms.internal.cloudmessaging.zzb
import com.google.android.gms.internal.common.zze
import com.telsara.app.R
import database.HelperCallback
import digest.DigestContainer
import factories.InstanceFactory
import functions.Action
import functions.Mapper
import functions.Predicate
import hexcodec.HexDigits
import imageoptions.ImageRequestOptions
import load.KeyUpdater
import pool.PoolFactory
import rpc.RpcUtil
import rpc.SharedResource
import sqlite.HelperConfiguration
import sqlite.OpenHelper
import sqlite.OpenHelperFactory
import sqliteframework.FrameworkHelper
import summary.SummarySource
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One class serves many interfaces. type picks the result of create, construct and toString, and
 * the other overrides ignore it.
 */
open class Helpers(@JvmField val type: Int) : Action, Mapper, Predicate, com.bumptech.glide.b_2, OpenHelperFactory, KeyUpdater, zzb, zze, SharedResource, PoolFactory,
    SummarySource, InstanceFactory {

    companion object {
        @JvmField
        var sharedInstance: Helpers? = null

        @JvmField
        var defaultInstance: Helpers? = null

        // Binary search over newline-separated entries for the labels starting at index.
        @JvmStatic
        fun binarySearchDomain(bytes: ByteArray, array: Array<ByteArray>, index: Int): String? {
            // bytes must hold sorted lines, each ending in '\n' (the last one too) and at least
            // one byte long, because the forward scan starts one byte past the line start and
            // stops only at a newline. The key is array[index], array[index+1], … joined by dots.
            var high = bytes.size
            var low = 0
            while (low < high) {
                var middle = (low + high) / 2
                // Back up to the start of the line holding the middle byte
                while (middle > -1 && bytes[middle] != 10.toByte()) {
                    middle--
                }
                val start = middle + 1
                var offset = 1
                while (bytes[start + offset] != 10.toByte()) {
                    offset++
                }
                val end = start + offset
                val length = end - start
                var label = index
                var expectDot = false
                var labelByte = 0
                var lineByte = 0
                var compareResult: Int
                while (true) {
                    val current: Int
                    if (expectDot) {
                        // 46 is '.', the separator put between labels. labelByte was set to -1, so
                        // the increment after the dot lands on byte 0 of the next label.
                        current = 46
                        expectDot = false
                    } else {
                        current = array[label][labelByte].toInt() and 0xff
                    }
                    // Both sides are compared as unsigned bytes.
                    compareResult = current - (bytes[start + lineByte].toInt() and 0xff)
                    if (compareResult != 0) break
                    lineByte++
                    labelByte++
                    if (lineByte == length) break
                    if (array[label].size != labelByte) continue
                    if (label == array.size - 1) break
                    label++
                    labelByte = -1
                    expectDot = true
                }

                // A positive result means the key sorts after this line, so the search moves past
                // this line's newline.
                if (compareResult >= 0) {
                    if (compareResult > 0) {
                        low = end + 1
                        continue
                    }
                    // The common prefix matched, so total lengths decide. A longer key sorts after
                    // the line, a shorter one before it, and equal lengths are a hit. For example,
                    // key "co.uk" against line "co" leaves 3 key bytes against 0, so the search
                    // moves right.
                    val lineRemaining = length - lineByte
                    var labelRemaining = array[label].size - labelByte
                    for (next in label + 1 until array.size) {
                        labelRemaining += array[next].size
                    }
                    if (labelRemaining >= lineRemaining) {
                        if (labelRemaining <= lineRemaining) {
                            return String(bytes, start, length, StandardCharsets.UTF_8)
                        }
                        low = end + 1
                        continue
                    }
                }
                // middle is the newline before this line (or -1), so the next range excludes this
                // line.
                high = middle
            }
            return null
        }

        @JvmStatic
        fun fromStyleResource(context: Context, itemStyleRes: Int): Helpers {
            // A zero id throws IllegalArgumentException before any attributes are read.
            Preconditions.checkArgument(itemStyleRes != 0, "Cannot create a CalendarItemStyle with a styleResId of 0")
            val ta: TypedArray =
                context.obtainStyledAttributes(itemStyleRes, CalendarStyleables.CALENDAR_ITEM)
            // Attribute indices 0, 2, 1, 3 are read in Rect's left, top, right, bottom order.
            val insetLeft: Int = ta.getDimensionPixelOffset(0, 0)
            val insetTop: Int = ta.getDimensionPixelOffset(2, 0)
            val insetRight: Int = ta.getDimensionPixelOffset(1, 0)
            val insetBottom: Int = ta.getDimensionPixelOffset(3, 0)
            val insets = Rect(insetLeft, insetTop, insetRight, insetBottom)
            android.support.v4.media.session.g_2.m(context, ta, 4)
            android.support.v4.media.session.g_2.m(context, ta, 9)
            android.support.v4.media.session.g_2.m(context, ta, 7)
            ta.getDimensionPixelSize(8, 0)
            ShapeAppearance.builder(
                context, ta.getResourceId(5, 0), ta.getResourceId(6, 0)
            ).build()
            // recycle must come after every read from ta.
            ta.recycle()
            val style = Helpers(10)
            // A negative inset throws IllegalArgumentException.
            Preconditions.checkArgumentNonnegative(insets.left)
            Preconditions.checkArgumentNonnegative(insets.top)
            Preconditions.checkArgumentNonnegative(insets.right)
            Preconditions.checkArgumentNonnegative(insets.bottom)
            return style
        }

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
        fun getDefaultPreferences(context: Context): SharedPreferences {
            // This matches the file name the platform PreferenceManager uses for default
            // preferences.
            val prefsName = "${context.packageName}_preferences"
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun createLine(startX: Float, startY: Float, stopX: Float, stopY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(stopX, stopY)
            return path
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

    constructor(context: Context) : this(25) {
        val builder = StringBuilder()
        builder.append(context.packageName).append("_preferences")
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

    override fun build(): ImageRequestOptions {
        return ImageRequestOptions()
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

    override fun construct(): Any? {
        return when (type) {
            // Any type other than 26, 27 or 28 gets an insertion-ordered LinkedHashMap.
            26 -> LinkedHashSet<Any?>()
            27 -> ArrayList<Any?>()
            28 -> ConcurrentHashMap<Any, Any>()
            else -> LinkedHashMap<Any?, Any?>()
        }
    }

    override fun provideSummary(A: Preference): CharSequence? {
        val preference = A as EditTextPreference
        return if (TextUtils.isEmpty(null)) {
            preference.e.getString(R.string.not_set)
        } else {
            null
        }
    }

    fun isPrecomputed(instruction: CharSequence): Boolean = instruction is PrecomputedTextCompat

    override fun run() {}

    override fun test(t: Any?): Boolean {
        return true
    }

    override fun apply(t: Any?): Any? {
        return t
    }

    override fun update(messageDigest: ByteArray, value: Any?, digest: MessageDigest) {}

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        // 64 is GET_SIGNATURES; without it signatures is null. An unknown package throws
        // NameNotFoundException.
        return pm.getPackageInfo(packageName, 64).signatures
    }

    override fun toString(): String {
        return when (type) {
            6 -> "EmptyAction"
            7 -> "IdentityFunction"
            else -> super.toString()
        }
    }
}
