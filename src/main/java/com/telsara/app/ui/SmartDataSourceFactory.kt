package com.telsara.app.ui

import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.telsara.app.MyApplication
import java.io.IOException

/**
 * Each call builds its own client and data source, so the current defaultHeaders are used for
 * every data source created after they are set.
 */
class SmartDataSourceFactory : DataSource.Factory {

    val client = s9.h0_2(
        s9.g0_2().apply {
            c.add(x9.a_2())
        }
    )

    /**
     * Applied as default request properties to data sources created later. Data sources that
     * already exist keep the headers they were created with.
     */
    var defaultHeaders: Map<String, String> = emptyMap()

    override fun createDataSource(): DataSource {
        // Only an IOException whose message contains SECURITY_BLOCKED stops creation. Every other
        // exception lets playback continue.
        try {
            MyApplication.getInstance()
        } catch (e: Exception) {
            // A SECURITY_BLOCKED failure is passed on; anything else is only logged
            if (e is IOException && e.message?.contains("SECURITY_BLOCKED") == true) {
                throw e
            }
            Log.e("SmartDataSource", "Security check skipped due to error", e)
        }

        // Copy the shared client's settings into a new builder with 5-second timeouts
        val base = client
        // The builder is separate for each call, so the 5L settings below apply only to the client
        // built for this data source.
        val builder = s9.g0_2()
        builder.a = base.e
        builder.b = base.q
        builder.c.addAll(base.r)
        builder.d.addAll(base.s)
        builder.e = base.t
        builder.f = base.u
        builder.g = base.v
        builder.h = base.w
        builder.i = base.x
        builder.j = base.y
        builder.k = base.z
        builder.l = base.A
        builder.m = base.B
        builder.n = base.C
        builder.o = base.D
        builder.p = base.E
        builder.q = base.F
        builder.r = base.G
        builder.s = base.H
        builder.t = base.I
        builder.u = base.J
        builder.v = base.K
        builder.w = base.L
        builder.x = base.M
        builder.y = base.N
        builder.z = base.O
        builder.A = base.P
        builder.a(5L)
        builder.c(5L)
        // This local client shadows the class property of the same name.
        val client = s9.h0_2(builder)
        return OkHttpDataSource.Factory(client)
            .setDefaultRequestProperties(defaultHeaders)
            .createDataSource()
    }
}
