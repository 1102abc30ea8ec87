package app.delegate

import android.os.Bundle
import android.os.RemoteException
import android.view.View
import androidx.recyclerview.widget.l1_2
import androidx.recyclerview.widget.l2_2
import androidx.work.impl.WorkDatabase_Impl
import com.bumptech.glide.load.data.d_2
import com.google.android.gms.internal.measurement.k_2
import com.google.android.gms.internal.measurement.zzaq
import com.google.android.gms.internal.measurement.zzdp
import com.google.android.gms.internal.measurement.zzh
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService
import com.google.android.gms.measurement.internal.zzhy
import com.google.android.gms.measurement.internal.zzjm
import m2.i0_2

/**
 * The parts of [DelegateHolder] that are library code: WorkManager's tag DAO set-up (its
 * generated insertion adapter and statement), RecyclerView's package-private ViewBoundsCheck,
 * the ConstraintLayout solver's goal-row accessor (package-private strength vector), Glide's
 * package-private SourceGenerator callbacks and two Google Play services measurement interfaces.
 * They stay out of the build; nothing in the app calls them.
 */
class DelegateHolderLibraryParts(val kind: Int, var target: Any?, var owner: Any?) : k_2, d_2<Any>, zzjm {
    constructor(database: WorkDatabase_Impl) : this(0, database, DatabaseAdapter(database, 6)) {
        HeroBannerAdapter(database, 20)
    }
    constructor(row: l.d_2?) : this(3, null, row)
    /**
     * Kind 1: this one l2_2 is reused by every bounds check, and each check overwrites all its
     * fields.
     */
    constructor(callback: l1_2) : this(1, callback, l2_2().apply { a = 0 })

    override fun a(origin: String?, name: String?, params: Bundle?, timestamp: Long) {
        try {
            (target as zzdp).N(origin, name, params, timestamp)
        } catch (exception: RemoteException) {
            val measurement = (owner as AppMeasurementDynamiteService).e
            if (measurement != null) {
                val logger = measurement.i
                zzhy.f(logger)
                logger.i.a(exception, "Event interceptor threw exception")
            }
        }
    }

    override fun b(event: zzaq?): zzh? = (target as zzh).apply { e((owner as String), event) }

    /**
     * Walks the child indices from [fromIndex] towards [toIndex] (exclusive) and returns the first
     * view whose bounds match [preferredFlags]; otherwise the last view whose bounds match
     * [acceptableFlags], or null. A flag value of 0 skips that check.
     *
     * @param fromIndex Starting child index.
     * @param toIndex End child index (exclusive).
     * @param preferredFlags Bound flags of a view that is returned at once (0 to ignore).
     * @param acceptableFlags Bound flags of a fallback view (0 to ignore).
     * @return The matching view, or null if none is found.
     */
    fun findViewInRange(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        // Cast target to the bounds callback and owner to the bound flags
        val strategy = target as l1_2
        val boundFlags = owner as l2_2

        // Cache parent boundaries
        val parentStart: Int = strategy.d()
        val parentEnd: Int = strategy.c()

        // Determine iteration step based on direction
        val step = if (toIndex > fromIndex) 1 else -1

        var acceptableView: View? = null

        var i = fromIndex
        // Using != lets the walk run either way; fromIndex 5 and toIndex 2 visit 5, 4, 3, and
        // equal indices visit nothing and return null.
        while (i != toIndex) {
            // Get the child view at the current index i.
            val view = when (strategy.a) {
                0 -> strategy.b.w(i)
                else -> strategy.b.w(i)
            }

            // The view's bounds
            val viewStart: Int = strategy.b(view)
            val viewEnd: Int = strategy.a(view)

            // Update the bound flags' parent and child bounds
            boundFlags.b = parentStart
            boundFlags.c = parentEnd
            boundFlags.d = viewStart
            boundFlags.e = viewEnd

            if (preferredFlags != 0) {
                // Check against the preferred flags and return at once on a match.
                boundFlags.a = preferredFlags
                if (boundFlags.a()) {
                    return view
                }
            }
            if (acceptableFlags != 0) {
                // Check against the acceptable flags; a later match replaces an earlier one.
                boundFlags.a = acceptableFlags
                if (boundFlags.a()) {
                    acceptableView = view
                }
            }

            i += step
        }

        // No preferred match: return the last acceptable match, or null.
        return acceptableView
    }

    fun isViewFullyVisible(view: View?): Boolean {
        val strategy = target as l1_2
        val boundFlags = owner as l2_2

        // 1. Cache the parent boundaries
        val parentStart: Int = strategy.d()
        val parentEnd: Int = strategy.c()

        // 2. The target view's bounds
        val viewStart: Int = strategy.b(view)
        val viewEnd: Int = strategy.a(view)

        // 3. Set the bounds on the bound flags:
        boundFlags.b = parentStart // Parent Start
        boundFlags.c = parentEnd   // Parent End
        boundFlags.d = viewStart   // Item Start
        boundFlags.e = viewEnd     // Item End

        // Flags for "view is fully contained in the parent"
        boundFlags.a = 24579

        // 4. Perform the check and return the result
        return boundFlags.a()
    }


    override fun toString(): String {
        return when (kind) {
            3 -> {
                val variable = target as l.f_2?
                var str = "[ "
                if (variable != null) {
                    // 0..8 is inclusive, so nine entries of w are read.
                    for (i in 0..8) {
                        str = StringBuilder().append(str).append(variable.w[i]).append(" ").toString()
                    }
                }
                // The kind-3 constructor leaves target null, which prints "[ ] null" until target
                // is set.
                StringBuilder().append(str).append("] ").append(target as l.f_2?).toString()
            }

            else -> super.toString()
        }
    }


    override fun c(exception: Exception) {
        val generator = owner as i0_2
        val loadData = target as q2.q_2?
        val current = generator.u
        // Identity check: results from a load that is no longer the generator's current one are
        // dropped.
        if (current != null && current === loadData) {
            val fetcher = current.c
            generator.q.d(generator.v, exception, fetcher, fetcher.d())
        }
    }

    override fun f(data: Any?) {
        val generator = owner as i0_2
        val loadData = target as q2.q_2?
        val current = generator.u
        if (current != null && current === loadData) {
            val strategy = generator.e.p
            // Non-null data that the strategy accepts for this source is stored and r(2) is called
            // instead of delivering now; null data always goes straight to e.
            if (data != null && strategy.a(current.c.d())) {
                generator.t = data
                generator.q.r(2)
                return
            }
            val fetcher = current.c
            generator.q.e(current.a, data, fetcher, fetcher.d(), generator.v)
        }
    }
}
