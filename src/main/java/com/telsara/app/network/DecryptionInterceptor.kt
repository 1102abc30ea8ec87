/*
 * Passes every OkHttp response body through ApiDecryptor.decryptResponseBody and returns a copy of
 * the response that carries the resulting text under the original content type.
 */
package com.telsara.app.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class DecryptionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // Responses without a body are returned untouched.
        val body = response.body ?: return response

        // Baca sebagai string (BUKAN bytes!)
        val bodyString = body.string()
        
        try {
            // decryptResponseBody already returns the raw text on failure, so a body with no
            // decryptable "data" field is passed on as it arrived.
            val decryptedBody = ApiDecryptor.decryptResponseBody(bodyString)
            
            // Buat response baru dengan body terdecrypt
            return response.newBuilder()
                .body(decryptedBody.toResponseBody(body.contentType()))
                .build()
        } catch (e: Exception) {
            Log.e("DecryptionInterceptor", "Failed: ${e.message}")
            return response
        }
    }
}
