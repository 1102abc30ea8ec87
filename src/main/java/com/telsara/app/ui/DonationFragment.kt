/*
 * Inflates the donations screen and wires its single button to open a fixed donation link with an
 * ACTION_VIEW intent.
 */
package com.telsara.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.telsara.app.R

class DonationFragment : Fragment() {

    private val donationUrl = "https://t.me/tribute/app?startapp=YOUR_TRIBUTE_ID"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_donations, container, false)

        val btnOpenTribute = view.findViewById<View>(R.id.btn_open_tribute)
        btnOpenTribute.setOnClickListener {
            // Any installed app that handles this link opens it. The result is not checked, so
            // nothing in this fragment handles the case where no app can.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(donationUrl))
            startActivity(intent)
        }

        return view
    }
}
