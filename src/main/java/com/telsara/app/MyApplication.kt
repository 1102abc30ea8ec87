package com.telsara.app

import android.app.Application

/**
 * The app's Application: it keeps the process-wide instance that the repositories, interceptors
 * and preference holders read, and the security-block state that the live player checks.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        current = this
        // In-app messages triggered on app open; a click opens the message's link (the update
        // download by default) from the application context.
        com.telsara.app.util.FirebaseUpdateHandler.register(this)
    }

    companion object {
        private lateinit var current: MyApplication

        /** The live player refuses to play while this is true. */
        @JvmStatic
        var isSecurityBlocked: Boolean = false

        /** The message shown while playback is blocked; null shows the default text. */
        @JvmStatic
        var securityBlockMessage: String? = null

        @get:JvmName("instanceProperty")
        val instance: MyApplication
            get() = current

        fun getInstance(): MyApplication = current
    }
}
