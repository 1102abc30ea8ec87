/*
 * Collects static helpers in the companion, while the class itself only declares layout queries
 * for subclasses. The helpers cover a five-minute cache of movie, series, category, EPG and live
 * lists tied to a server, and argument checks that throw ScoreRepository. They also cover a
 * token-based date parser built on findTokenEnd, range clamping, and transition, RxJava and
 * resource-closing helpers. The cache fields are never filled here; isCacheValid2 only reads them
 * and clears them on expiry.
 */
package app.util

import android.content.ContentProviderClient
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.transition.Scene
import android.transition.Transition
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.dates.DatePatterns
import androidx.leanback.transition.TransitionHelper
import androidx.leanback.transition.TransitionListener
import androidx.sqlite.SQLiteStatement
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import app.loki.extension.`ChatGPTExtras$$ExternalSyntheticBackport0`
import io.reactivex.Scheduler
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.MissingBackpressureException
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.internal.functions.ObjectHelper
import io.reactivex.internal.util.ExceptionHelper
import okhttp3.internal.UTC
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

/**
 * Subclasses supply the margin, padding, weight, alignment, bounds and child-position queries;
 * only their signatures exist here.
 */
abstract class AppUtils {
    abstract fun setLabel(label: String)

    abstract fun getStartMargin(layoutParams: ViewGroup.MarginLayoutParams): Int

    abstract fun setStartMargin(layoutParams: ViewGroup.MarginLayoutParams, margin: Int)

    abstract fun getEndMargin(layoutParams: ViewGroup.MarginLayoutParams): Int

    abstract fun getPaddingStart(): Int

    abstract fun getPaddingEnd(): Int

    abstract fun setStartAndEndMargin(layoutParams: ViewGroup.MarginLayoutParams, marginStart: Int, endMargin: Int)

    abstract fun getWeightForIndex(index: Int): Float

    abstract fun getWindowAlignment(): Int

    abstract fun isEdgeAligned(view: View, scrollPosition: Float): Boolean

    abstract fun isOverflowing(size: Float): Boolean

    abstract fun isWithinBounds(min: Float, max: Float): Boolean

    abstract fun getViewPosition(view: View): Int

    abstract fun getSelectedPosition(): Int

    abstract fun getChildCount(): Int

    abstract fun getBehaviorIndex(coordinatorLayout: CoordinatorLayout): Int

    abstract fun isChildVisible(view: View): Boolean

    companion object {
        /**
         * Shared cached lists, all reset to null together when isCacheValid2 sees an expired
         * cacheTime.
         */
        @JvmField
        var cachedMovies: List<*>? = null
        @JvmField
        var cachedSeries: List<*>? = null
        @JvmField
        var cachedCategories: ArrayList<*>? = null
        @JvmField
        var cachedEpg: List<*>? = null
        @JvmField
        var cachedLive: List<*>? = null
        /**
         * Server the cache belongs to; null accepts any server.
         */
        @JvmField
        var cacheKey: String? = null
        @JvmField
        var cacheTime = 0L

        /**
         * Returns true only when the cache is under five minutes old and belongs to serverUrl or
         * to no particular server. An expired cache is cleared here, and later calls then stay
         * false until cacheTime is set again.
         */
        @JvmStatic
        fun isCacheValid2(serverUrl: String?): Boolean {
            // check if cache is still valid (time + server)
            val now = System.currentTimeMillis()
            // 5 * 60 * 1000 ms is five minutes; e.g. cacheTime 1,000,000 and now 1,200,000 gives
            // 200,000 < 300,000, so the cache is still fresh.
            val isTimeValid = cacheTime > 0 && (now - cacheTime) < 5 * 60 * 1000L
            
            // The cacheTime > 0 test limits the reset to a filled, stale cache; a cache that was
            // never filled is left alone.
            if (!isTimeValid && cacheTime > 0) {
                // clear all cache on timeout
                cachedMovies = null
                cachedSeries = null
                cachedCategories = null
                cachedEpg = null
                cachedLive = null
                cacheTime = 0L
                cacheKey = null
            }
            
            val isServerValid = cacheKey == null || cacheKey == serverUrl
            return isTimeValid && isServerValid
        }

        @JvmStatic
        fun checkArgument(message: String?, condition: Boolean) {
            if (!condition) {
                throw ScoreRepository(message)
            }
        }

        @JvmStatic
        fun checkTrue(condition: Boolean) {
            if (!condition) {
                throw ScoreRepository("Must be true")
            }
        }

        @JvmStatic
        fun checkNotEmptyWithMessage(value: String?, message: String) {
            if (value.isNullOrEmpty()) {
                throw ScoreRepository(message)
            }
        }

        /**
         * Parses time, day-of-month, month-name and year tokens, in any order, from the first len
         * characters into UTC epoch milliseconds. Each field is taken from the first token
         * matching its pattern. A null str throws NullPointerException, and a missing or
         * out-of-range field fails a require with IllegalArgumentException.
         */
        @JvmStatic
        fun parseDate(len: Int, str: String?): Long {
            val input = str!!

            var hour = -1
            var minute = -1
            var second = -1
            var day = -1
            var month = -1
            var year = -1
            val m = DatePatterns.TIME_PATTERN.matcher(input)
            // Skips leading delimiters. If the string holds only delimiters, idx becomes len, no
            // field is found, and the year check below fails.
            var idx = findTokenEnd(0, len, input, false)
            while (idx < len) {
                // The search starts at idx + 1 because idx already holds a token character;
                // endOfToken is the first delimiter after it.
                val endOfToken = findTokenEnd(idx + 1, len, input, true)
                // The region limits matches() to this token, and the same matcher is reused with
                // each pattern in turn.
                m.region(idx, endOfToken)
                if (hour == -1 && m.usePattern(DatePatterns.TIME_PATTERN).matches()) {
                    hour = m.group(1).toInt()
                    minute = m.group(2).toInt()
                    second = m.group(3).toInt()
                } else if (day == -1 && m.usePattern(DatePatterns.DAY_OF_MONTH_PATTERN).matches()) {
                    day = m.group(1).toInt()
                } else if (month == -1 && m.usePattern(DatePatterns.MONTH_PATTERN).matches()) {
                    val name = m.group(1).lowercase(Locale.US)
                    // The month number follows from where its name sits in the pattern text.
                    month = DatePatterns.MONTH_PATTERN.pattern().indexOf(name) / 4
                } else if (year == -1 && m.usePattern(DatePatterns.YEAR_PATTERN).matches()) {
                    year = m.group(1).toInt()
                }
                // endOfToken is itself a delimiter, so the next search starts one past it.
                idx = findTokenEnd(endOfToken + 1, len, input, false)
            }
            // Two-digit years are widened: 94 becomes 1994 and 05 becomes 2005, while four-digit
            // years pass unchanged.
            if (year in 70..99) year += 1900
            if (year in 0..69) year += 2000
            // A year still at -1 means none was found, and it fails here.
            require(year >= 1601)
            require(month != -1)
            require(day in 1..31)
            require(hour in 0..23)
            require(minute in 0..59)
            require(second in 0..59)
            val cal = GregorianCalendar(
                UTC
            )
            // Non-lenient, so an impossible date such as day 31 in a 30-day month throws when
            // timeInMillis is read instead of rolling over.
            cal.isLenient = false
            cal[GregorianCalendar.YEAR] = year
            cal[GregorianCalendar.MONTH] = month - 1
            cal[GregorianCalendar.DAY_OF_MONTH] = day
            cal[GregorianCalendar.HOUR_OF_DAY] = hour
            cal[GregorianCalendar.MINUTE] = minute
            cal[GregorianCalendar.SECOND] = second
            // The calendar starts at the current time, so milliseconds would otherwise carry over
            // from now.
            cal[GregorianCalendar.MILLISECOND] = 0
            return cal.timeInMillis
        }

        /**
         * Returns the first index from startIndex whose character class differs from type, or end
         * if none does. With type true it finds where a token ends; with false it skips
         * delimiters. For "Wed, 09": from 0 with false it returns 0, from 1 with true it returns 3
         * at the comma, and from 4 with false it returns 5.
         */
        @JvmStatic
        fun findTokenEnd(startIndex: Int, end: Int, input: String, type: Boolean): Int {
            val state = startIndex
            var i = state
            while (i < end) {
                val c = input[i]
                // Token characters are digits, ASCII letters, colon, control characters other than
                // tab, and everything from DEL upward; space, tab and the other ASCII punctuation
                // are delimiters.
                val allowed = (
                        c < ' ' && c != '\t' ||
                                c >= '\u007F' ||
                                '0' <= c && c < ':' ||
                                'a' <= c && c < '{' ||
                                'A' <= c && c < '[' ||
                                c == ':'
                        )
                if (allowed != type) {
                    return i
                }
                i++
            }
            return end
        }

        /**
         * Clamps value into the bounds; e.g. 15 with 0..10 gives 10. Equal bounds return that
         * bound, and an inverted range throws. The Float and Long versions behave the same way.
         */
        @JvmStatic
        fun coerceInInt(value: Int, minimumValue: Int, maximumValue: Int): Int {
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            return when {
                value < minimumValue -> minimumValue
                value > maximumValue -> maximumValue
                else -> value
            }
        }

        @JvmStatic
        fun coerceInFloat(value: Float, minimumValue: Float, maximumValue: Float): Float {
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            return when {
                value < minimumValue -> minimumValue
                value > maximumValue -> maximumValue
                else -> value
            }
        }

        @JvmStatic
        fun clampUnit(x: Double): Double {
            if (x < 0.0) return 0.0
            if (x > 1.0) return 1.0
            return x
        }

        @JvmStatic
        fun coerceInLong(value: Long, minimumValue: Long, maximumValue: Long): Long {
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            return when {
                value < minimumValue -> minimumValue
                value > maximumValue -> maximumValue
                else -> value
            }
        }

        @JvmStatic
        fun isNullOrEmpty(input: String?): Boolean {
            return input.isNullOrEmpty()
        }

        @JvmStatic
        fun checkNotEmpty(value: String?) {
            if (value.isNullOrEmpty()) {
                throw ScoreRepository("String must not be empty")
            }
        }

        @JvmStatic
        fun checkNotEmptyParam(value: String?, parameterName: String?) {
            if (value.isNullOrEmpty()) {
                throw ScoreRepository("The '$parameterName' parameter must not be empty.")
            }
        }

        @JvmStatic
        fun checkNotNull(value: Any?) {
            if (value == null) {
                throw ScoreRepository("Object must not be null")
            }
        }

        @JvmStatic
        fun checkNotNullParam(value: Any?, parameterName: String?) {
            if (value == null) {
                throw ScoreRepository("The parameter '$parameterName' must not be null.")
            }
        }

        // Pairs the given key (first) with this value (second).
        @JvmStatic
        infix fun Any?.to(that: String): Pair<String, Any?> = Pair(that, this)

        /**
         * Half-open range; e.g. 2 until 5 is 2..4. When to is Int.MIN_VALUE, to - 1 would wrap to
         * Int.MAX_VALUE, so an empty range is returned instead.
         */
        @JvmStatic
        infix fun Int.until(to: Int): IntRange {
            return if (to <= Integer.MIN_VALUE) IntRange.EMPTY else this .. to - 1
        }

        /**
         * Keeps first and last and uses the magnitude of step, signed like the range's own step,
         * which is 1 for an IntRange. fromClosedRange trims last, so (0..10) withStep 3 yields 0,
         * 3, 6, 9.
         */
        @JvmStatic
        infix fun IntRange.withStep(step: Int): IntProgression {
            if (step <= 0) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
            return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
        }

        /**
         * The returned Scene runs onEnter when it is entered.
         */
        @JvmStatic
        fun createScene(root: ViewGroup, onEnter: Runnable): Scene {
            return Scene(root).apply {
                setEnterAction(onEnter)
            }
        }

        /**
         * A null listener is ignored; a transition that isn't an android.transition.Transition
         * throws ClassCastException at the cast.
         */
        @JvmStatic
        fun addStartListener(transition: Any?, listener: TransitionListener?) {
            if (listener == null) return
            TransitionHelper.addTransitionListener(
                transition as Transition, listener
            )
        }

        /**
         * A null result fails requireNonNull inside the try, so it goes through the same
         * wrapOrThrow path as an exception thrown by call.
         */
        @JvmStatic
        fun callForScheduler(callable: Callable<Scheduler?>): Scheduler {
            try {
                val result = callable.call()
                ObjectHelper.requireNonNull(result, "Scheduler Callable result can't be null")
                return result as Scheduler
            } catch (e: Throwable) {
                throw ExceptionHelper.wrapOrThrow(e)
            }
        }

        /**
         * A null error becomes a NullPointerException, and other errors are wrapped in
         * UndeliverableException unless they are one of the listed types. The result is printed
         * and handed to the calling thread's uncaught-exception handler instead of being thrown.
         */
        @JvmStatic
        fun reportError(throwable: Throwable?) {
            var error = throwable
            if (error == null) {
                error =
                    NullPointerException(
                        "onError called with null. Null values are generally not allowed in 2.x operators and sources."
                    )
            } else {
                // An IOException, for example, arrives wrapped in UndeliverableException, with the
                // IOException as its cause.
                if (error !is OnErrorNotImplementedException && error !is MissingBackpressureException && error !is IllegalStateException && error !is NullPointerException && error !is IllegalArgumentException && error !is CompositeException) {
                    error = UndeliverableException(error)
                }
            }
            error.printStackTrace()
            val currentThread = Thread.currentThread()
            currentThread.uncaughtExceptionHandler.uncaughtException(
                currentThread,
                error
            )
        }

        /**
         * Disposes of resource after a block finishes; a null resource is skipped. With no pending
         * exception the resource is disposed according to its runtime type. With a pending
         * exception, any failure while closing is attached to it as suppressed, so the original
         * stays the primary error.
         */
        @JvmStatic
        fun closeResource(resource: SQLiteStatement?, exception: Throwable?) {
            if (resource == null) return
            if (exception == null) {
                // The resource is closed, shut down and awaited, recycled or released to match its
                // runtime type; any other type throws IllegalArgumentException.
                when (val target: Any = resource) {
                    is AutoCloseable -> target.close()
                    is ExecutorService -> `ChatGPTExtras$$ExternalSyntheticBackport0`.shutdownAndAwait(target)
                    is TypedArray -> target.recycle()
                    is MediaMetadataRetriever -> target.release()
                    is MediaDrm -> target.release()
                    is DrmManagerClient -> target.release()
                    is ContentProviderClient -> target.release()
                    else -> throw IllegalArgumentException()
                }
                return
            }
            // This method never rethrows exception; a close failure is only added to it.
            try {
                `ChatGPTExtras$$ExternalSyntheticBackport0`.closeResource(resource)
            } catch (closeException: Throwable) {
                exception.addSuppressed(closeException)
            }
        }

        /**
         * Builds this spec's WorkGenerationalId from its id and generation.
         */
        @JvmStatic
        fun WorkSpec.toRangeInfo(): WorkGenerationalId {
            return WorkGenerationalId(id, generation)
        }
    }
}
