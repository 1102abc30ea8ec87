/*
 * Holds a finished HTTP response and turns its text into typed objects with Gson, either directly
 * or after decrypting it with ApiDecryptor.
 */
package com.telsara.app.providers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telsara.app.network.ApiDecryptor
import okhttp3.RequestBody

 data class ResponseWrapper(
    val text: String,
    val code: Int,
    val url: String? = null,
    val headers: Map<String, String>? = null,
    val requestBody: RequestBody? = null
) {
    /**
     * The reified type is captured in an anonymous TypeToken, which keeps generic arguments such
     * as List<Item> at runtime. Any exception is logged with the first 200 characters of the text
     * and becomes null.
     */
    inline fun <reified T> parsedSafe(): T? {
        return try {
            Gson().fromJson<T>(text, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            Log.w("ProviderBase", "JSON parse failed. Response: ${text.take(200)}...")
            e.printStackTrace()
            null
        }
    }

    /** Decrypts the response body before parsing. */
    inline fun <reified T> parsedSafeDecrypt(): T? {
        return try {
            // A decryption failure is caught by the same handler as a parse failure, so both
            // return null.
            val decoded = ApiDecryptor.decryptResponseBody(text)
            Gson().fromJson<T>(decoded, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            Log.w("ProviderBase", "JSON parse (decrypt) failed. Response: ${text.take(200)}...")
            e.printStackTrace()
            null
        }
    }
}
