/*
 * Checks SecurityChecker before every OkHttp request and, when it returns a message, throws an
 * IOException, so the request is never sent and the call fails. If the check itself throws
 * anything else, that error is logged and the request goes ahead.
 */
package com.telsara.app.api

import android.util.Log
import com.telsara.app.MyApplication
import com.telsara.app.util.SecurityChecker
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class SecurityInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            val context = MyApplication.getInstance()
            val errorMessage = SecurityChecker.getSecurityMessage(context)
            if (errorMessage != null) {
                // The SECURITY_BLOCKED prefix marks this error so the catch below rethrows it
                throw IOException("SECURITY_BLOCKED: $errorMessage")
            }
        } catch (e: Exception) {
            if (e is IOException && e.message?.startsWith("SECURITY_BLOCKED") == true) {
                throw e
            }
            Log.e("SecurityInterceptor", "Security check skipped due to error", e)
        }
        return chain.proceed(chain.request())
    }
}
