/*
 * Wraps one untyped delegate and implements several unrelated callback and adapter interfaces,
 * with each method casting delegate to the type it needs. The constructor used must therefore
 * match the methods called later. The network callback expects a function of (list, error),
 * addMigration a LinkedHashMap and removeRoute a LinkedHashSet. open expects a
 * SupportSQLiteOpenHelper, the query members a RoomSQLiteQuery, collect and increaseVersions a
 * MutableStateFlow of IntArray, transcode a Resources and the insets listener an AppBarLayout. A
 * mismatch shows up only when the method runs, as a failed cast.
 */
package app.util2

import android.content.res.Resources
import android.util.Log
import android.view.View
import androidx.core.util.ObjectsCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.room.RoomSQLiteQuery
import androidx.room.driver.SupportSQLiteConnection
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.google.android.material.appbar.AppBarLayout
import com.telsara.app.model.live.NetflyResponse
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Route
import app.live.LiveRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DelegatingHandler : OnApplyWindowInsetsListener, ResourceTranscoder<Bitmap, BitmapDrawable>, SQLiteDriver, SupportSQLiteQuery, Callback<Any?> {
    /**
     * Public and mutable, so anything assigned here must have the type that the next called method
     * casts to.
     */
    @JvmField
    var delegate: Any? = null

    constructor(o: Any?) {
        delegate = o
    }

    constructor(openHelper: SupportSQLiteOpenHelper) {
        delegate = openHelper
    }

    constructor(kind: Int, flag: Boolean) {
        // Kind 6 yields the LinkedHashSet that removeRoute expects, and any other kind yields the
        // LinkedHashMap that addMigration expects; both keep insertion order.
        delegate = when (kind) {
            6 -> LinkedHashSet<Any?>()
            else -> LinkedHashMap<Any?, Any?>()
        }
    }

    /**
     * Leaves delegate null, so every delegating method fails until delegate is assigned.
     */
    constructor()

    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        // Success needs both an HTTP 2xx status and a body whose own code is 200. Otherwise the
        // callback gets a null list and an error text built from the HTTP status, so an HTTP 200
        // carrying body code 500 reports "Error: 200".
        if (response.isSuccessful) {
            val first = response.body() as NetflyResponse<*>?
            if (first != null && first.code == 200) {
                val second = response.body() as NetflyResponse<*>?
                val data: List<*>? = if (second != null) second.data as List<*>? else null

                // Only a non-empty list refreshes the cache, so an empty or null payload keeps the
                // previous categories and timestamp but is still passed to the callback. Locking
                // on LiveRepository writes the list and its timestamp together for readers that
                // take the same lock.
                if (!data.isNullOrEmpty()) {
                    synchronized(LiveRepository) {
                        LiveRepository.categoriesCache = data
                        LiveRepository.categoriesCacheTime = System.currentTimeMillis()
                    }
                }

                (this.delegate as (List<*>?, String?) -> Unit).invoke(data, null)
                return
            }
        }
        (this.delegate as (List<*>?, String?) -> Unit).invoke(
            null,
            "Error: ${response.code()}"
        )
    }

    /**
     * Transport failures report a null list with the throwable's message as the error, and that
     * message can itself be null, so the callback may receive two nulls.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        (this.delegate as (List<*>?, String?) -> Unit).invoke(
            null,
            t.message
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun addMigration(migration: Migration) {
        val start = migration.startVersion
        val end = migration.endVersion
        val migrations = delegate as LinkedHashMap<Int, TreeMap<Int, Migration>>
        // Migrations are grouped by start version, and each group is a TreeMap ordered by end
        // version: adding 1→2 and then 1→3 gives migrations[1] = {2, 3}. A second migration for
        // the same pair replaces the first after a warning.
        var targetMap = migrations[start]
        if (targetMap == null) {
            targetMap = TreeMap<Int, Migration>()
            migrations[start] = targetMap
        }
        if (targetMap.containsKey(end)) Log.w("ROOM", "Overriding migration ${targetMap[end]} with $migration")
        targetMap[end] = migration
    }

    /**
     * Synchronized on this handler, so removals are serialized only against other calls locked on
     * the same instance; removing an absent route changes nothing.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun removeRoute(route: Route) {
        (this.delegate as LinkedHashSet<Route>).remove(route)
    }

    /**
     * Wraps the bitmap resource lazily with the held Resources; the options are not consulted.
     */
    override fun transcode(e0: Resource<Bitmap>, i: Options): Resource<BitmapDrawable>? {
        val resources = delegate as Resources
        return if (e0 == null)
            null
        else LazyBitmapDrawableResource.obtain(resources, e0)
    }

    /**
     * Each call wraps the helper's writable database in a new connection.
     */
    override fun open(join: String): SQLiteConnection = SupportSQLiteConnection((delegate as SupportSQLiteOpenHelper).writableDatabase)

    override fun bindTo(value: SupportSQLiteProgram) {
        // RoomSQLiteQuery binds its own arguments by type: its binding types are private.
        (delegate as RoomSQLiteQuery).bindTo(value)
    }

    /**
     * sql and argCount read straight through, so this object reports exactly what the wrapped
     * query reports.
     */
    override val sql: String
        get() = (delegate as RoomSQLiteQuery).sql

    override val argCount: Int
        get() = (delegate as RoomSQLiteQuery).argCount

    // Forwards every version array of the held state flow; never returns normally.
    @Suppress("UNCHECKED_CAST")
    suspend fun collect(collector: FlowCollector<IntArray>): Nothing {
        (delegate as MutableStateFlow<IntArray>).collect(collector)
    }

    /**
     * Copy-and-swap loop: it builds a fresh array from the current one with each listed table id
     * raised by one. compareAndSet publishes it only if no other writer replaced the value
     * meanwhile; otherwise the loop rereads and retries. With versions [3, 0, 5] and table {0, 2}
     * the result is [4, 0, 6], and ids outside 0 until size are ignored. A new array is needed
     * because arrays compare by identity, so only a new instance counts as a change to collectors.
     */
    @Suppress("UNCHECKED_CAST")
    fun increaseVersions(table: Set<Int>) {
        // An empty set returns before the flow is touched, so collectors see no emission.
        if (!table.isEmpty()) {
            val versions = delegate as MutableStateFlow<IntArray>
            var current: IntArray
            var updated: IntArray
            do {
                current = versions.value
                val size = current.size
                updated = IntArray(size)
                for (tableId in 0 until size) {
                    updated[tableId] =
                        if (table.contains(tableId)) current[tableId] + 1 else current[tableId]
                }
            } while (!versions.compareAndSet(current, updated))
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Insets are stored only while the app bar fits system windows, and null is stored
        // otherwise, so a bar that stops fitting clears its earlier insets and relayouts once.
        val appbar = delegate as AppBarLayout
        val newInsets: WindowInsetsCompat?
        newInsets =
            if (ViewCompat.getFitsSystemWindows(appbar)) insets else null
        // Relayout happens only when the stored insets change. insets is returned unconsumed, so
        // children still receive it.
        // lastInsets and getTopInset are package-private in AppBarLayout.
        val lastInsets = AppBarLayout::class.java.getDeclaredField("lastInsets").apply { isAccessible = true }
        // Both reflective lookups run on every call and throw if AppBarLayout lacks the named
        // members.
        val topInset = AppBarLayout::class.java.getDeclaredMethod("getTopInset").apply { isAccessible = true }
        if (!ObjectsCompat.equals(lastInsets.get(appbar), newInsets)) {
            lastInsets.set(appbar, newInsets)
            // Drawing stays enabled only while a status bar foreground exists and the top inset is
            // positive; otherwise the bar skips its own draw pass.
            appbar.setWillNotDraw(!(appbar.statusBarForeground != null && topInset.invoke(appbar) as Int > 0))
            appbar.requestLayout()
        }
        return insets
    }
}
