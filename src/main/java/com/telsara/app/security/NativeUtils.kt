/*
 * Bridges Kotlin callers to a native library that is loaded once, when this object is first used.
 * It wraps native calls that build a config payload, generate a session token and derive a device
 * identifier. The payload and token wrappers first touch three helper objects so their classes are
 * initialized, then pass their arguments to native code. The signature and integrity methods
 * return fixed values without calling native code. generateAuthToken goes through
 * SessionTokenCache, which calls back into generateSessionToken when it needs a new token.
 */
package com.telsara.app.security

import android.content.Context
import android.provider.Settings
import com.telsara.app.util.AnalyticsHelper
import com.telsara.app.util.BannerHelper
import com.telsara.app.util.WebViewInterstitialActivity

object NativeUtils {
    init {
        // This runs on first access to NativeUtils. If the library fails to load, the object's
        // initialization throws and none of its members can be used.
        System.loadLibrary("app-core")
    }

    // Implemented in the native library
    external fun nativeDecryptConfigResponse(payload: String): String?
    private external fun nativeBuildConfigPayload(context: Context?, lang: String, premiumCode: String): String?
    private external fun nativeGenerateSessionToken(context: Context?, premiumCode: String, externalIp: String): String
    private external fun nativeGetStableDeviceId(deviceId: String, packageName: String): String?

    data class SecurityResult(
        val isSignatureValid: Boolean,
        val isIntegrityValid: Boolean,
        val isSecure: Boolean,
        val currentSignature: String
    )

    fun checkIntegrity(): Boolean {
        return true
    }

    fun verifySignature(context: Context): Boolean = true
    fun getAppSignature(context: Context): String = ""
    /**
     * Delegates to SessionTokenCache, so the native generator runs only when the cached token is
     * missing, blank or older than 30 minutes.
     */
    fun generateAuthToken(context: Context): String {
        return SessionTokenCache.get(context)
    }
    fun performSecurityCheck(context: Context): SecurityResult {
        return SecurityResult(
            isSignatureValid = true,
            isIntegrityValid = true,
            isSecure = true,
            currentSignature = ""
        )
    }

    /**
     * Any Throwable from Class.forName, including linkage errors, is reported as the class being
     * absent.
     */
    private fun classExists(s: String): Boolean {
        try {
            Class.forName(s)
            return true
        } catch (t: Throwable) {
            return false
        }
    }

    fun buildConfigPayload(context: Context, lang: String, premiumCode: String): String? {
        // Reference the helper objects so their classes get initialized
        try {
            val helper = AnalyticsHelper
        } catch (e: ClassNotFoundException) {
        }
        try {
            val helper = BannerHelper
        } catch (e: ClassNotFoundException) {
        }
        try {
            val companion = WebViewInterstitialActivity.Companion
        } catch (e: ClassNotFoundException) {
        }
        // Only this path trims the premium code. generateSessionToken passes its code to native
        // code exactly as given.
        return nativeBuildConfigPayload(context, lang, premiumCode.trim())
    }

    fun generateSessionToken(context: Context, premiumCode: String, externalIp: String): String {
        // Reference the helper objects so their classes get initialized
        try {
            val helper = AnalyticsHelper
        } catch (e: ClassNotFoundException) {
        }
        try {
            val helper = BannerHelper
        } catch (e: ClassNotFoundException) {
        }
        try {
            val companion = WebViewInterstitialActivity.Companion
        } catch (e: ClassNotFoundException) {
        }
        return nativeGenerateSessionToken(context, premiumCode, externalIp)
    }

    fun getStableDeviceId(context: Context): String? {
        return try {
            // If ANDROID_ID is null, the literal "unknown" is passed to native code, so every such
            // device sends the same input.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
            val packageName = context.packageName
            // Any exception here, including one from the native call, returns the fixed fallback
            // string below. A null returned by native code is passed through to the caller
            // unchanged.
            nativeGetStableDeviceId(androidId, packageName!!)
        } catch (e: Exception) {
            "0000-0000-0000-0000"
        }
    }
}
