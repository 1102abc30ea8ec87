/*
 * Shows the premium screen: whether the premium layout or the plan offers appear depends on a
 * server expiry time in milliseconds kept in the "app_prefs" preferences. The plan cards open a
 * confirmation dialog. Confirming passes the plan key and a device ID to openTelegramSupport. That
 * method builds a Telegram deep link from ConfigManager's links and opens it. If no app can open
 * the link, it shows a dialog with the username and the details to quote, plus a button to copy
 * the username.
 */
package com.telsara.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.channels.ConfigManager
import com.telsara.app.ActivationActivity
import com.telsara.app.R
import com.telsara.app.security.NativeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PremiumFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_premium, container, false)
        val layoutNonPremium = root.findViewById<View>(R.id.layout_non_premium)
        val layoutPremium = root.findViewById<View>(R.id.layout_premium)

        val prefs = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A missing key reads as 0, so the check below is false and the plan offers are shown.
        val serverPremiumExpiry = prefs.getLong("server_premium_expiry", 0L)
        val isPremiumActive = System.currentTimeMillis() < serverPremiumExpiry

        if (isPremiumActive) {
            layoutNonPremium?.visibility = View.GONE
            layoutPremium?.visibility = View.VISIBLE

            val code = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("activation_code", "") ?: ""
            val deviceId = NativeUtils.getStableDeviceId(requireContext())

            val tvActiveCode = root.findViewById<TextView>(R.id.tv_active_code)
            // An empty stored code is shown as "-".
            tvActiveCode?.text = getString(R.string.premium_active_code, code.ifEmpty { "-" })

            val tvDeviceId = root.findViewById<TextView>(R.id.tv_premium_device_id)
            tvDeviceId?.text = getString(R.string.premium_device_id, deviceId)

            // This value is read as seconds, unlike the millisecond server expiry above, which is
            // why it is multiplied by 1000 below.
            val expireTimestamp = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getLong("premium_expire_date", 0L)
            // Zero or negative means no end date, so "Lifetime" is shown; for example, 1700000000
            // becomes 1700000000000 ms before formatting.
            val expireText = if (expireTimestamp > 0) {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                "Expires: " + sdf.format(Date(expireTimestamp * 1000L))
            } else {
                "Expires: Lifetime"
            }
            root.findViewById<TextView>(R.id.tv_premium_expire_date)?.text = expireText

            root.findViewById<View>(R.id.btn_premium_support)?.setOnClickListener {
                // Null plan and device ID give a plain support link with no start parameter, and
                // no plan lines in the fallback dialog.
                openTelegramSupport(null, null)
            }
        } else {
            layoutNonPremium?.visibility = View.VISIBLE
            layoutPremium?.visibility = View.GONE

            root.findViewById<View>(R.id.card_yearly_plan).setOnClickListener {
                // The plan key is passed unchanged into the deep link's start parameter.
                showPlanConfirmDialog("yearly")
            }

            root.findViewById<View>(R.id.card_lifetime_plan).setOnClickListener {
                showPlanConfirmDialog("lifetime")
            }

            root.findViewById<View>(R.id.btn_open_telegram).setOnClickListener {
                openTelegramSupport(null, null)
            }

            root.findViewById<View>(R.id.btn_enter_code).setOnClickListener {
                startActivity(Intent(requireContext(), ActivationActivity::class.java))
            }
        }

        return root
    }

    fun showPlanConfirmDialog(plan: String) {
        // Returns silently when the fragment is not attached, so no dialog or link is built.
        val context = context ?: return
        val deviceId = NativeUtils.getStableDeviceId(context)
        // Any key other than "lifetime" gets the yearly wording.
        val planText = if (plan == "lifetime") R.string.premium_plan_confirm_lifetime else R.string.premium_plan_confirm_yearly

        AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(getString(R.string.premium_plan_confirm_title))
            .setMessage(getString(planText))
            .setPositiveButton(getString(R.string.premium_plan_continue)) { _, _ ->
                openTelegramSupport(plan, deviceId)
            }
            .setNegativeButton(getString(R.string.premium_plan_cancel), null)
            .show()
    }

    fun openTelegramSupport(plan: String?, deviceId: String?) {
        // Falls back from the config's support link to its channel link, then to a fixed handle if
        // both are empty.
        var supportUsername = ConfigManager.telegramSupportUrl.orEmpty()
        // An empty support link falls through to the channel link.
        if (supportUsername.isEmpty()) {
            supportUsername = ConfigManager.telegramUrl.orEmpty()
        }
        
        // Trimming happens after the fallback, so a link made only of whitespace is not replaced
        // by the fixed handle.
        val cleanUrl = supportUsername.ifEmpty { "t.me/examplesupport" }.trim()
        
        // Clean string for simple domain names
        var cleanValue = cleanUrl
            .removePrefix("https://t.me/")
            .removePrefix("https://telegram.me/")
            .removePrefix("@")
            .removePrefix("t.me/")
            
        // If building the deep link throws, the trimmed link is parsed as it stands.
        val uri = try {
            when {
                // Invite links
                cleanUrl.contains("/+") || cleanUrl.contains("t.me/+") || cleanUrl.contains("/joinchat/") -> {
                    val inviteCode = cleanUrl.substringAfter(if (cleanUrl.contains("/+")) "+" else "joinchat/")
                    Uri.parse("tg://join?invite=$inviteCode")
                }
                else -> {
                    var tgUri = "tg://resolve?domain=$cleanValue"
                    if (plan != null && deviceId != null) {
                        // For plan "yearly" and device ID "abc", this appends
                        // "&start=premium_yearly_abc". It is added only when both values are
                        // present.
                        tgUri += "&start=premium_${plan}_$deviceId"
                    }
                    Uri.parse(tgUri)
                }
            }
        } catch (e: Exception) {
            Uri.parse(cleanUrl)
        }

        val intent = Intent(Intent.ACTION_VIEW, uri)
        
        // With no app registered for the built URI, the fallback dialog below is shown instead of
        // starting an activity.
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        } else {
            val message = buildString {
                append("Contact support on Telegram:\n")
                // The handle is shown as cleanValue with "@" added, even when the link was an
                // invite link.
                append("@$cleanValue\n\n")
                // The plan and device lines appear only for calls made from the plan confirmation.
                if (plan != null && deviceId != null) {
                    append("When contacting support, include:\n")
                    append("• Plan: $plan\n")
                    append("• Device ID: $deviceId\n\n")
                }
                append("Open Telegram app to send a message.")
            }

            AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle("Contact Support")
                .setMessage(message)
                .setPositiveButton("Copy Username") { _, _ ->
                    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    // The username is copied without the "@" shown in the message.
                    val clip = android.content.ClipData.newPlainText("Telegram Username", cleanValue)
                    clipboard.setPrimaryClip(clip)
                    android.widget.Toast.makeText(requireContext(), "Username copied", android.widget.Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Close", null)
                .show()
        }
    }
}
