/*
 * Keeps one session token in memory for 30 minutes so repeated requests reuse it instead of
 * calling the native generator again. get and refresh are synchronized on this object, so two
 * threads never generate tokens at the same time. clear is not synchronized and only resets the
 * two fields.
 */
package com.telsara.app.security

import android.content.Context
import app.channels.PublicIpProvider

object SessionTokenCache {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val TOKEN_VALIDITY_MS = 30 * 60 * 1000L
    @Volatile private var cachedToken: String? = null
    @Volatile private var cachedAt: Long = 0L

    @Synchronized
    fun get(context: Context): String {
        val now = System.currentTimeMillis()
        val token = cachedToken
        // A token cached at 10:00:00 is served until 10:29:59.999. A blank token is never reused.
        if (token != null && !token.isBlank() && (now - cachedAt) < TOKEN_VALIDITY_MS) {
            return token
        }
        return refresh(context)
    }

    @Synchronized
    fun refresh(context: Context): String {
        // Uses the last recorded external IP and fetches a fresh one only when that value is null
        // or blank.
        val capturedExternalIp = PublicIpProvider.cachedIp.get().orEmpty().let {
            if (it.isBlank()) PublicIpProvider.getPublicIp() else it
        }
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val premiumCode = prefs.getString("activation_code", "").orEmpty()
        
        val token = NativeUtils.generateSessionToken(context, premiumCode, capturedExternalIp)
        
        // A blank token is still returned but is not cached, so the next get call tries again.
        if (token.isBlank().not()) {
            cachedToken = token
            cachedAt = System.currentTimeMillis()
        }
        return token
    }

    fun clear() {
        cachedToken = null
        cachedAt = 0L
    }
}
