/*
 * Builds Media3 data sources on OkHttp, using a client that carries SecurityInterceptor, 5-second
 * connect and read timeouts, and defaultHeaders. Each createDataSource call first calls
 * MyApplication.getInstance(). An IOException whose message contains SECURITY_BLOCKED propagates
 * to the caller; any other exception is logged and creation goes on.
 */
package com.telsara.app.ui

import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.telsara.app.MyApplication
import com.telsara.app.api.SecurityInterceptor
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit

class SmartDataSourceFactory : DataSource.Factory {

    val client = OkHttpClient.Builder().apply {
            addInterceptor(SecurityInterceptor())
        }.build()

    /**
     * The headers are read on each createDataSource call, so a new map applies only to data
     * sources created after it is set.
     */
    var defaultHeaders: Map<String, String> = emptyMap()

    override fun createDataSource(): DataSource {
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
        // newBuilder keeps the interceptor and shares the base client's connection pool. The local
        // client below shadows the field.
        val builder = base.newBuilder()
        builder.connectTimeout(5L, TimeUnit.SECONDS)
        builder.readTimeout(5L, TimeUnit.SECONDS)
        val client = builder.build()
        return OkHttpDataSource.Factory(client)
            .setDefaultRequestProperties(defaultHeaders)
            .createDataSource()
    }
}
