/*
 * One object serves four unrelated callback interfaces (RxJava single observer, AndroidX window
 * insets, Glide decode callbacks and a Retrofit callback), and each method casts [target] and
 * [data] to the types its own interface needs. The constructor used must therefore match the
 * callbacks it is registered for; calling a method whose expected types are not stored fails with
 * a ClassCastException. Methods share no other state and need no call order, except that the Rx
 * path expects onSubscribe before onSuccess or onError.
 */
package app.data.download

import android.content.Intent
import android.graphics.Bitmap
import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat


import com.telsara.app.ActivationActivity
import com.telsara.app.MainActivity
import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.model.VerifyResponse
import com.telsara.app.security.SessionTokenCache
import com.telsara.app.ui.checkActivation

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.google.android.material.internal.ViewUtils.OnApplyWindowInsetsListener as InsetsListener
import com.google.android.material.internal.ViewUtils.RelativePadding

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream
import com.bumptech.glide.load.resource.bitmap.Downsampler.DecodeCallbacks
import com.bumptech.glide.load.engine.Resource

import io.reactivex.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import io.reactivex.disposables.Disposable
import io.reactivex.SingleObserver
import com.bumptech.glide.util.ExceptionPassthroughInputStream

/**
 * Serves several unrelated callbacks; the constructor used decides what [data] and [target] hold.
 */
class ActivationCallback : SingleObserver<Any?>, OnApplyWindowInsetsListener, DecodeCallbacks,
    Callback<VerifyResponse> {

    /**
     * Fixed at construction; a forwarding observer, a passthrough stream, the initial padding or
     * the activation code, depending on the caller.
     */
    @JvmField
    val data: Any?

    @JvmField
    var target: Any? = null

    /**
     * General form: the caller supplies both values, so it decides which callback methods can be
     * used.
     */
    constructor(target: Any?, data: Any?) {
        this.target = target
        this.data = data
    }

    /**
     * Stores the database as [target] and an EntityAdapter built with this object as [data].
     */
    constructor(target: AppDatabase) {
        this.target = target
        data = EntityAdapter(1, this)
    }

    override fun onSubscribe(disposable: Disposable) {
        // RxJava's replace stores the new disposable in the shared reference without disposing the
        // old one; if the reference was already disposed, the new disposable is disposed at once.
        @Suppress("UNCHECKED_CAST")
        DisposableHelper.replace(target as AtomicReference<Disposable>, disposable)
    }

    override fun onObtainBounds() {
        val stream = target as RecyclableBufferedInputStream
        // The stream's mark limit is changed while holding the stream's own monitor.
        synchronized(stream) {
            stream.fixMarkLimit()
        }
    }

    override fun onDecodeComplete(pool: BitmapPool, bitmap: Bitmap?) {
        // A failure seen by the stream wins; the decoded bitmap goes back to the pool first
        val exception = (data as ExceptionPassthroughInputStream).exception
        if (exception != null) {
            if (bitmap != null) {
                pool.put(bitmap)
            }
            throw exception
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val listener = target as InsetsListener
        val padding = data as RelativePadding
        // A fresh copy is handed over so the listener can change it freely while the stored
        // initial padding stays the same for every later insets pass.
        val copy = RelativePadding(0, 0, 0, 0)
        copy.start = padding.start
        copy.top = padding.top
        copy.end = padding.end
        copy.bottom = padding.bottom
        return listener.onApplyWindowInsets(view, insets, copy)
    }

    override fun onError(e: Throwable) {
        (data as SingleObserver<*>).onError(e)
    }

    override fun onResponse(call: Call<VerifyResponse>, response: Response<VerifyResponse>) {
        val activity = target as ActivationActivity
        activity.setLoading(false)
        // Success needs both a 2xx status and a body whose valid is true; a 2xx response with a
        // null body goes to the error branch.
        if (response.isSuccessful && response.body()?.valid == true) {
            val code = data as String
            // Mode 0 is private mode; the code is trimmed before it is saved.
            activity.getSharedPreferences("app_prefs", 0).edit()
                .putString("activation_code", code.trim())
                .apply()
            // The token cache is cleared before checkActivation is launched on the IO dispatcher;
            // that coroutine is not awaited, so it may still be running after the activity
            // finishes.
            SessionTokenCache.clear()
            CoroutineScope(Dispatchers.IO).launch {
                activity.checkActivation()
            }
            val intent = Intent(activity, MainActivity::class.java)
            // Clearing the task means Back from the main screen does not return to activation.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        } else {
            // Falls back to a fixed message when the body or its message is null.
            val msg = response.body()?.message ?: "Invalid activation code"
            activity.tvError.text = msg
            activity.tvError.visibility = View.VISIBLE
        }
    }

    override fun onFailure(call: Call<VerifyResponse>, t: Throwable) {
        val activity = target as ActivationActivity
        activity.setLoading(false)
        // Reached when no HTTP response arrived at all; a throwable without a message shows as
        // "Connection error: null".
        activity.tvError.text = "Connection error: ${t.message}"
        activity.tvError.visibility = View.VISIBLE
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(value: Any) {
        (data as SingleObserver<Any?>).onSuccess(value)
    }
}
