/*
 * Groups small static helpers with a class whose instances act as trivial implementations of
 * several library interfaces. These are a no-op action, an always-true predicate, an identity
 * function, a no-op cache key updater, a default request options factory, a summary provider for
 * empty text and a collection factory. The static helpers cover a lookup in a sorted,
 * newline-separated domain list, reading a calendar item style, opening the default shared
 * preferences and building a straight-line path.
 */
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Option
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.resources.MaterialResources
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.gson.internal.ObjectConstructor
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * One class serves many interfaces. type picks the result of construct and toString, and the
 * other overrides ignore it. The library members (okio ByteString factories, the sqlite open
 * helper factory, the pooled digest and executor factories) stand in HelpersLibraryParts, out of
 * the build.
 */
open class Helpers(@JvmField val type: Int) : Action, Function<Any?, Any?>, Predicate<Any?>, Glide.RequestOptionsFactory,
    Option.CacheKeyUpdater<Any?>, Preference.SummaryProvider<Preference>, ObjectConstructor<Any?> {

    companion object {
        @JvmField
        var sharedInstance: Helpers? = null

        @JvmField
        var defaultInstance: Helpers? = null

        // Binary search over newline-separated entries for the labels starting at index.
        @JvmStatic
        fun binarySearchDomain(bytes: ByteArray, array: Array<ByteArray>, index: Int): String? {
            // bytes must hold lines sorted by unsigned byte value, each ending in a newline, the
            // last one included, because the scan for a line's end runs until it finds one. low
            // and high bound byte offsets, not line numbers, and each probe moves to the line that
            // contains the midpoint.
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
                // offset starts at 1, so each line is assumed to hold at least one byte before its
                // newline.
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
                // Compares the labels from index onward, joined by dots, with the line byte by
                // byte as unsigned values. It stops at the first difference, at the end of the
                // line, or after the last byte of the last label. When a label ends, labelByte
                // becomes -1 and the next round compares a dot, after which the increment brings
                // labelByte back to 0 for the next label.
                while (true) {
                    val current: Int
                    if (expectDot) {
                        current = 46
                        expectDot = false
                    } else {
                        current = array[label][labelByte].toInt() and 0xff
                    }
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

                if (compareResult >= 0) {
                    // A positive difference means the key sorts after this line, so the search
                    // continues past its newline.
                    if (compareResult > 0) {
                        low = end + 1
                        continue
                    }
                    // On an equal prefix, the remaining lengths decide; with labels ["b", "c"] and
                    // index 0 the key is "b.c". A line "b.c" leaves both remainders at 0 and is
                    // returned. A line "b" leaves the key longer, so the search moves right, and a
                    // line "b.cd" leaves the line longer, so it moves left.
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
                // A negative difference or a longer line keeps the lower half, which ends at the
                // newline before this line.
                high = middle
            }
            // Returns null when no line equals the joined key.
            return null
        }

        @JvmStatic
        fun fromStyleResource(context: Context, itemStyleRes: Int): Helpers {
            // A zero style id is rejected before any attribute is read. The typed array is
            // recycled after its last read, and the instance of type 10 is returned only after all
            // four insets pass the non-negative checks, which throw otherwise.
            Preconditions.checkArgument(itemStyleRes != 0, "Cannot create a CalendarItemStyle with a styleResId of 0")
            val ta: TypedArray =
                context.obtainStyledAttributes(itemStyleRes, com.google.android.material.R.styleable.MaterialCalendarItem)
            val insetLeft: Int = ta.getDimensionPixelOffset(0, 0)
            val insetTop: Int = ta.getDimensionPixelOffset(2, 0)
            val insetRight: Int = ta.getDimensionPixelOffset(1, 0)
            val insetBottom: Int = ta.getDimensionPixelOffset(3, 0)
            val insets = Rect(insetLeft, insetTop, insetRight, insetBottom)
            MaterialResources.getColorStateList(context, ta, 4)
            MaterialResources.getColorStateList(context, ta, 9)
            MaterialResources.getColorStateList(context, ta, 7)
            ta.getDimensionPixelSize(8, 0)
            ShapeAppearanceModel.builder(
                context, ta.getResourceId(5, 0), ta.getResourceId(6, 0)
            ).build()
            ta.recycle()
            val style = Helpers(10)
            Preconditions.checkArgumentNonnegative(insets.left)
            Preconditions.checkArgumentNonnegative(insets.top)
            Preconditions.checkArgumentNonnegative(insets.right)
            Preconditions.checkArgumentNonnegative(insets.bottom)
            return style
        }

        @JvmStatic
        fun getDefaultPreferences(context: Context): SharedPreferences {
            // The name is the package name plus "_preferences", so com.example.app opens
            // com.example.app_preferences in private mode.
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
    }

    constructor(context: Context) : this(25) {
        val builder = StringBuilder()
        builder.append(context.packageName).append("_preferences")
    }

    /**
     * Returns a new RequestOptions on each call, so a caller can modify it without affecting
     * others.
     */
    override fun build(): RequestOptions {
        return RequestOptions()
    }

    /**
     * Each call returns a new, empty collection. Type 28 gives a ConcurrentHashMap, which, unlike
     * the other collections, rejects null keys and values.
     */
    override fun construct(): Any? {
        return when (type) {
            26 -> LinkedHashSet<Any?>()
            27 -> ArrayList<Any?>()
            28 -> ConcurrentHashMap<Any, Any>()
            else -> LinkedHashMap<Any?, Any?>()
        }
    }

    /**
     * Expects an EditTextPreference and fails the cast for any other preference; null or empty
     * text shows the library's not-set string instead.
     */
    override fun provideSummary(A: Preference): CharSequence? {
        val preference = A as EditTextPreference
        return if (TextUtils.isEmpty(preference.text)) {
            preference.context.getString(androidx.preference.R.string.not_set)
        } else {
            preference.text
        }
    }

    fun isPrecomputed(instruction: CharSequence): Boolean = instruction is PrecomputedTextCompat

    override fun run() {}

    /**
     * Accepts every item, so it filters nothing out.
     */
    override fun test(t: Any): Boolean {
        return true
    }

    /**
     * Returns its input unchanged.
     */
    override fun apply(t: Any): Any? {
        return t
    }

    /**
     * Adds nothing to the digest, so the option's value never affects cache keys.
     */
    override fun update(messageDigest: ByteArray, value: Any, digest: MessageDigest) {}

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        // Throws NameNotFoundException for an unknown package and returns the signatures array of
        // the package info, which the return type allows to be null.
        return pm.getPackageInfo(packageName, 64).signatures
    }

    /**
     * Types 6 and 7 name the no-op action and the identity function; other types fall back to the
     * default class-and-hash form.
     */
    override fun toString(): String {
        return when (type) {
            6 -> "EmptyAction"
            7 -> "IdentityFunction"
            else -> super.toString()
        }
    }
}
