/*
 * Declares an abstract receiver of font results and holds a companion of independent static
 * helpers. The helpers cover character and hex formatting, Room transaction contexts and FTS
 * trigger cleanup, reflective Glide module loading, image header probing, a timeout-queue wait and
 * thread start. Image probing passes one rewindable stream or buffer through a list of parsers in
 * turn and keeps the first definite answer. dropFtsSyncTriggers builds its list with
 * createListBuilder and seals it with toImmutableList. withTransactionContext falls back to
 * getTransactionContext.
 */
package androidx.leanback.widget

import android.database.Cursor
import android.graphics.Typeface
import androidx.room.RoomDatabase
import buffer.ByteBufferUtils
import builders.BuilderIterator
import builders.ImmutableListBuilder
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule
import com.bumptech.glide.load.ImageHeaderParser
import app.delegate.FontResult
import function.ClickCallback
import function.FunctionBlock
import kotlinx.coroutines.withContext
import query.SupportQuery
import sql.LocaleWrapper
import stream.RewindableStream
import thread.DaemonThread
import timeout.TimeoutNode
import app.tasks.ContextBlock
import app.tasks.TransactionBlock
import app.util.AppUtils
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Subclasses receive an error, a status code, a typeface with a cache flag, or a FontResult; none
 * of the companion helpers call these hooks.
 */
abstract class d1_2 {
    abstract fun onError(throwable: Throwable)
    abstract fun onStatus(status: Int)
    abstract fun onFontRetrieved(typeface: Typeface, isFromCache: Boolean)
    abstract fun onFontResult(result: FontResult)

    companion object {

        @JvmStatic
        fun capitalizeChar(c: Char): String {
            // Upper-cases with Locale.ROOT. When that expands to several characters, the first
            // stays upper and the rest are lowered, so 'ß' gives "SS" and then "Ss". A
            // single-character result falls through to title case instead, so 'ǆ' gives 'ǅ'.
            val s = c.toString()
            val locale = Locale.ROOT
            val upper = s.uppercase(locale)
            if (upper.length > 1) {
                // U+0149 keeps its full upper-case expansion
                if (c == '\u0149') return upper
                val first = upper[0]
                val rest = upper.substring(1)
                val lowerCase = rest.lowercase(locale)
                return first.toString() + lowerCase
            }

            return Character.toTitleCase(c).toString()
        }

        @JvmStatic
        fun toHexString(bytes: ByteArray): String {
            // Each byte becomes exactly two lowercase hex digits, and Formatter treats a negative
            // Byte as unsigned: 10 gives "0a", -1 gives "ff".
            val builder = StringBuilder(bytes.size * 2)
            for (i in bytes.indices) {
                builder.append(String.format("%02x", bytes[i]))
            }
            return builder.toString()
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // The accepted range is 2 to 36 inclusive, so 36 passes and 37 or 1 throws
            // IllegalArgumentException.
            if (2 <= radix && radix < 37) return
            throw IllegalArgumentException(StringBuilder().append("radix ").append(radix).append(" was not in valid range ").append(IntRange(2, 36)).toString())
        }

        @JvmStatic
        fun toLongArray(serializable: Serializable?): LongArray? {
            // An IntArray is widened element by element into a new LongArray and a LongArray is
            // returned as is; null or any other type gives null.
            if (serializable is IntArray) {
                val longs = LongArray(serializable.size)
                for (i in serializable.indices) {
                    longs[i] = serializable[i].toLong()
                }
                return longs
            }

            if (serializable is LongArray) return serializable
            return null
        }

        @JvmStatic
        fun createListBuilder(): ImmutableListBuilder<Any?> {
            return ImmutableListBuilder(10)
        }

        @JvmStatic
        suspend fun getTransactionContext(database: RoomDatabase, inTransaction: Boolean): CoroutineContext {
            val context: CoroutineContext
            // When database.l() is true, this throws ClassCastException if the current coroutine
            // context holds the key w0.w_2.e. Otherwise it picks database.b when inTransaction is
            // set, and the coroutine context of database.a when it is not.
            if (database.l()) {
                if (coroutineContext[w0.w_2.e] != null) throw ClassCastException()
                context = if (inTransaction) database.b else database.a.coroutineContext
            } else {
                context = database.a.coroutineContext
            }
            return context
        }

        // Drops every trigger whose name starts with "room_fts_content_sync_".
        @JvmStatic
        fun dropFtsSyncTriggers(connection: f1.a_2) {
            // Every trigger name is collected, and the statement closed, before any DROP runs, so
            // no drop executes while the query is still being read.
            val triggers = createListBuilder()
            val statement = connection.e0("SELECT name FROM sqlite_master WHERE type = 'trigger'")
            try {
                while (statement.Z()) {
                    triggers.add(statement.M(0))
                }
            } catch (e: Throwable) {
                // On failure the statement is closed with the thrown exception passed in, then
                // that exception is rethrown; on success it is closed with null.
                AppUtils.closeResource(statement, e)
                throw e
            }
            AppUtils.closeResource(statement, null)
            val elements = toImmutableList(triggers)
            val iterator = elements.listIterator(0)
            while (true) {
                val itr = iterator as BuilderIterator
                if (!itr.hasNext()) {
                    return
                }
                val name = itr.next() as String
                // The prefix match is case-sensitive because ignoreCase is false, so a trigger
                // whose name starts with the prefix in upper case is kept.
                if (name.startsWith("room_fts_content_sync_", false)) {
                    LocaleWrapper.execute(connection, "DROP TRIGGER IF EXISTS " + name)
                }
            }
        }

        @JvmStatic
        fun charEqualsIgnoreCase(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            // Identical characters pass at once. Otherwise the upper-case forms are compared, then
            // the lower-case forms of those upper-case forms, which catches pairs whose upper-case
            // forms differ but fold to the same lower case. 'a' and 'A' match only when ignoreCase
            // is true.
            if (first != second) {
                if (!ignoreCase) return false
                val upperFirst = Character.toUpperCase(first)
                val upperSecond = Character.toUpperCase(second)
                if (upperFirst != upperSecond) {
                    val lowerFirst = Character.toLowerCase(upperFirst)
                    val lowerSecond = Character.toLowerCase(upperSecond)
                    if (lowerFirst != lowerSecond) return false
                }
            }
            return true
        }

        @JvmStatic
        fun instantiateGlideModule(className: String): OkHttpGlideModule {
            val newInstance: Any?
            val moduleClass: Class<*> = try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                throw IllegalArgumentException("Unable to find GlideModule implementation", e)
            }
            newInstance = try {
                moduleClass.getDeclaredConstructor().newInstance()
            } catch (e: InstantiationException) {
                throwGlideModuleError(moduleClass, e)
            } catch (e: IllegalAccessException) {
                throwGlideModuleError(moduleClass, e)
            } catch (e: NoSuchMethodException) {
                throwGlideModuleError(moduleClass, e)
            } catch (e: InvocationTargetException) {
                throwGlideModuleError(moduleClass, e)
            }
            if (newInstance !is OkHttpGlideModule) throw RuntimeException("Expected instanceof GlideModule, but found: $newInstance")

            return newInstance
        }

        @JvmStatic
        fun throwGlideModuleError(moduleClass: Class<*>, e1: ReflectiveOperationException): Nothing {
            throw RuntimeException("Unable to instantiate GlideModule implementation for $moduleClass", e1)
        }

        @JvmStatic
        fun toImmutableList(builder: List<*>): ImmutableListBuilder<*> {
            // Any List that is not an ImmutableListBuilder throws ClassCastException here. The
            // builder is marked read-only after build(). An empty builder is swapped for the
            // shared EMPTY instance.
            val listBuilder = builder as ImmutableListBuilder<*>
            listBuilder.build()
            listBuilder.isReadOnly = true
            return if (listBuilder.length > 0) listBuilder else ImmutableListBuilder.EMPTY
        }

        // Returns the first orientation a parser reports, or -1; the stream is rewound after each parser.
        @JvmStatic
        @Throws(IOException::class)
        fun getOrientation(
            list: List<k2.e_2>,
            stream: InputStream?,
            arrayPool: n2.f_2
        ): Int {
            var orientation = -1
            if (stream == null) {
                return -1
            }
            var inputStream: InputStream = stream
            // Streams that cannot mark are wrapped in RewindableStream, so every parser starts
            // reading from the same point.
            if (!inputStream.markSupported()) {
                inputStream = RewindableStream(inputStream, arrayPool)
            }
            // The mark allows 5242880 bytes (5 MiB) of reading before reset. Reset sits in
            // finally, so it runs even when a parser throws, and the exception then propagates out
            // of the loop.
            inputStream.mark(5242880)
            val size = list.size
            for (i in 0 until size) {
                val imageHeaderParser = list[i]
                val result: Int
                try {
                    result = imageHeaderParser.d(inputStream, arrayPool)
                } finally {
                    inputStream.reset()
                }
                if (result != -1) {
                    orientation = result
                    break
                }
            }
            return orientation
        }

        @JvmStatic
        @Throws(IOException::class)
        fun getImageType(
            list: List<k2.e_2>,
            stream: InputStream?,
            arrayPool: n2.f_2
        ): ImageHeaderParser.ImageType {
            // The same mark-and-reset pattern as getOrientation, stopping at the first type other
            // than UNKNOWN. A null stream or an empty parser list gives UNKNOWN.
            if (stream == null) {
                return ImageHeaderParser.ImageType.UNKNOWN
            }
            var inputStream: InputStream = stream
            if (!inputStream.markSupported()) {
                inputStream = RewindableStream(inputStream, arrayPool)
            }
            inputStream.mark(5242880)
            val size = list.size
            for (i in 0 until size) {
                val imageHeaderParser = list[i]
                val imageType: ImageHeaderParser.ImageType
                try {
                    imageType = imageHeaderParser.b(inputStream)
                } finally {
                    inputStream.reset()
                }
                if (imageType != ImageHeaderParser.ImageType.UNKNOWN) {
                    return imageType
                }
            }
            return ImageHeaderParser.ImageType.UNKNOWN
        }

        @JvmStatic
        @Throws(IOException::class)
        fun getImageTypeFromBuffer(
            list: List<k2.e_2>,
            buffer: ByteBuffer?
        ): ImageHeaderParser.ImageType {
            if (buffer == null) {
                return ImageHeaderParser.ImageType.UNKNOWN
            }
            val size = list.size
            for (i in 0 until size) {
                val imageHeaderParser = list[i]
                val imageType: ImageHeaderParser.ImageType
                try {
                    imageType = imageHeaderParser.a(buffer)
                } finally {
                    // After each parser, the position goes back to 0 rather than to where the
                    // buffer started. Calling position through Buffer uses the base-class method.
                    ByteBufferUtils.pool
                    (buffer as Buffer).position(0)
                }
                if (imageType != ImageHeaderParser.ImageType.UNKNOWN) {
                    return imageType
                }
            }
            return ImageHeaderParser.ImageType.UNKNOWN
        }

        // Returns the expired node, the head after an idle wait with an empty queue, or null.
        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitNextNode(): TimeoutNode? {
            // head must already be set, or the !! throws. The empty case waits up to timeoutMillis
            // and returns head only if the queue is still empty and at least idleNanos have
            // passed. A shorter wake-up or a newly added node gives null.
            val head = TimeoutNode.head!!
            val next = head.next
            if (next == null) {
                val nanoTime = System.nanoTime()
                TimeoutNode.condition.await(TimeoutNode.timeoutMillis, TimeUnit.MILLISECONDS)
                return if (TimeoutNode.head!!.next == null && System.nanoTime() - nanoTime >= TimeoutNode.idleNanos) {
                    TimeoutNode.head
                } else {
                    null
                }
            }
            // If the first node's deadline is 100 ns away, this waits about 100 ns and returns
            // null, and the caller is left to call again. A deadline already past unlinks that
            // node and clears its next link before returning it.
            val waitNanos = next.deadline - System.nanoTime()
            if (waitNanos > 0L) {
                TimeoutNode.condition.await(waitNanos, TimeUnit.NANOSECONDS)
                return null
            }
            TimeoutNode.head!!.next = next.next
            next.next = null
            return next
        }

        @JvmStatic
        fun isWhitespaceOrSpace(c: Char): Boolean {
            // Either test is enough, so a no-break space (U+00A0), which isWhitespace rejects but
            // isSpaceChar accepts, counts.
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        @JvmStatic
        fun singletonListOf(o: Any?): List<Any?> {
            // The list is fixed at one element, rejects changes and may hold null.
            val singletonList: List<Any?> = Collections.singletonList(o)
            return singletonList
        }

        @JvmStatic
        suspend fun withTransactionContext(
            db: RoomDatabase,
            block: ClickCallback,
            isOuter: Boolean,
            inTransaction: Boolean
        ): Any? {
            // When db.l(), db.p() and db.m() are all true, the work goes to db.s inside a
            // TransactionBlock. Otherwise ContextBlock runs under getTransactionContext. The two
            // blocks take inTransaction and isOuter in opposite argument orders.
            if (db.l() && db.p() && db.m()) return db.s(
                isOuter,
                TransactionBlock(db, block, inTransaction, isOuter)
            )
            val transactionContext = getTransactionContext(db, inTransaction)
            return withContext(
                transactionContext,
                ContextBlock(db, block, isOuter, inTransaction)
            )
        }

        // Bit 2 of flags clears the daemon flag.
        @JvmStatic
        fun start(
            name: String,
            block: FunctionBlock,
            flags: Int
        ): DaemonThread {
            // flags 0 or 1 give a daemon thread; 2 or 3 leave isDaemon at its default. The name is
            // set before start(), and the thread is already running when it is returned.
            val daemon = if ((flags and 2) != 0) false else true
            val thread = DaemonThread(block).apply {
                if (daemon) isDaemon = true
                setName(name)
                start()
            }
            return thread
        }

        @JvmStatic
        fun queryWithDb(db: RoomDatabase, query: SupportQuery): Cursor {
            // db.a() and then db.b() are called before the query runs through Q on the
            // writableDatabase of db.i().
            db.a()
            db.b()
            return db.i().writableDatabase.Q(query)
        }
    }
}
