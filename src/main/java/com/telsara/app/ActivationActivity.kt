/*
 * Runs an activation screen with a code field, an activate button, a second button, a progress bar
 * and an error label. Both buttons share one ActivationClickListener class, told apart by an
 * integer mode. setLoading lets that code show progress and lock input. Back presses never finish
 * the activity.
 */
package com.telsara.app

import app.listeners2.ActivationClickListener
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import locale.LocaleWrapper

class ActivationActivity : AppCompatActivity() {

    lateinit var etCode: EditText
    lateinit var btnActivate: Button
    lateinit var btnTelegram: Button
    lateinit var progressBar: ProgressBar
    lateinit var tvError: TextView

    /**
     * The base context is replaced by LocaleWrapper.wrap's result before anything else sees it,
     * so resources and layout inflation use the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        etCode = findViewById(R.id.et_activation_code)
        btnActivate = findViewById(R.id.btn_activate)
        btnTelegram = findViewById(R.id.btn_telegram)
        progressBar = findViewById(R.id.progress_bar)
        tvError = findViewById(R.id.tv_error)

        // Mode 0 is the activate button and mode 1 the other button. The listener gets this
        // activity, so the views must be bound above before any click can arrive.
        btnActivate.setOnClickListener(ActivationClickListener(this, 0))

        btnTelegram.setOnClickListener(ActivationClickListener(this, 1))
    }

    fun setLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        // Only the activate button and code field are locked; btnTelegram stays usable while
        // loading.
        btnActivate.isEnabled = !isLoading
        etCode.isEnabled = !isLoading
    }

    override fun onBackPressed() {

        // The task goes to the background and the activity is not finished, so returning to the
        // app shows this screen again.
        moveTaskToBack(true)
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
