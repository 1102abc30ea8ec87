/*
 * Decides whether the app should stop working by matching installed package names against three
 * fixed lists, checking the live network for a VPN or proxy, and probing ad domains for DNS-level
 * blocking. checkSecurity builds a SecurityStatus from the package lists and isVpnActive;
 * checkSecurityFull and checkAdblockerActive add the slower DNS probe, and getSecurityMessage
 * turns a status into user text. getSecurityMessage sees DNS blocking only through a cached flag,
 * so refreshAdblockerStatus must have run within the last minute for that signal to count. The DNS
 * probe runs on the IO dispatcher and can take several seconds per domain.
 */
package com.telsara.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import kotlinx.coroutines.Dispatchers

object SecurityChecker {

    /**
     * Names are matched exactly against installed packages; any hit sets hasSnifferApp, which
     * takes priority over every other finding in getSecurityMessage.
     */
    private val SNIFFER_PACKAGES = listOf(
        "com.sampledev.remote_capture",
        "com.pcapdroid",
        "com.pcapdroid.core",
        "com.pcapdroid.root",
        "com.pcapdroid.vpndialogs",
        "com.minhui.networkcapture",
        "com.minhui.wifianalyzer",
        "com.minhui.httpcanary",
        "com.guoshi.httpcanary",
        "com.httpcanary",
        "app.greyshirts.sslcapture",
        "jp.co.taosoftware.android.packetcapture",
        "com.tdi.networkcap",
        "com.netshark",
        "com.datacollector",
        "com.fiddler.everywhere",
        "com.fiddler.android",
        "net.cert.fiddler",
        "com.charlesproxy",
        "com.charlesproxy.android",
        "com.genymobile.scrcpy",
        "com.android.development",
        "com.android.ddms"
    )

    /**
     * Exact-match names whose presence sets hasAdblocker; matches from this list come first in
     * blockedPackages.
     */
    private val ADBLOCKER_PACKAGES = listOf(
        "com.adguard.android",
        "com.adguard.android.contentblocker",
        "org.adguard",
        "org.adblockplus.android",
        "org.adblockplus.adblockplussbrowser",
        "org.blokada",
        "org.blokada.fem",
        "org.blokada.sex",
        "dns66",
        "org.jak_linux.dns66",
        "com.ublockorigin.android",
        "com.nextdns.android",
        "com.nextdns.smartdnsproxy",
        "com.cloudflare.cloudflareoneagent",
        "com.cloudflare.onedotonedotonedotone",
        "com.mullvad.vpn",
        "com.azirevpn.android",
        "com.controld.android",
        "com.sampleroot.magisk",
        "com.example.pmaster",
        "com.sampleproxydev.proxy",
        "org.proxydroid"
    )

    /**
     * Installed VPN apps only set hasVpnApp, which getSecurityMessage and shouldBlockRequests
     * never read; those react to a connected VPN instead, though these names still land in
     * blockedPackages and so in some messages.
     */
    private val VPN_PACKAGES = listOf(
        "com.expressvpn.vpn",
        "com.nordvpn.android",
        "com.surfshark.vpnclient.android",
        "com.cyberghost.vpn.android",
        "org.torproject.android",
        "com.orchid.vpn",
        "com.vpn.unlimited",
        "com.hideaway.vpn",
        "com.windscribe.vpn",
        "com.privateinternetaccess.android",
        "com.tunnelbear.android",
        "com.protonvpn.android"
    )

    /**
     * blockedPackages holds matched names in list order (ad blockers, then VPN apps, then
     * sniffers), so it can be non-empty when only hasVpnApp is true.
     */
    data class SecurityStatus(
        val isVpnActive: Boolean,
        val hasSnifferApp: Boolean,
        val hasVpnApp: Boolean,
        val hasAdblocker: Boolean,
        val blockedPackages: List<String>
    )

    /**
     * The package check runs first and short-circuits, so the network probe only runs when no
     * listed ad blocker is installed.
     */
    suspend fun checkAdblockerActive(context: Context): Boolean {
        return isAdblockerActive(context) || isAdsBlockedViaDns()
    }

    fun checkSecurity(context: Context): SecurityStatus {
        return try {
            val pm = context.packageManager
            // A null result becomes an empty list, which makes every package flag false.
            val installed = pm.getInstalledPackages(0)?.map { info -> info.packageName } ?: emptyList<String>()
            
            // Each any stops at the first match; with one VPN app and nothing else installed,
            // hasVpnApp is true and the other two flags are false.
            val hasSniffer = SNIFFER_PACKAGES.any { it in installed }
            val hasVpnApp = VPN_PACKAGES.any { it in installed }
            val hasAdblocker = ADBLOCKER_PACKAGES.any { it in installed }

            // Ad blockers are listed first, then VPN apps, then sniffers
            val blockedPkgs = mutableListOf<String>()
            if (hasAdblocker) blockedPkgs.addAll(ADBLOCKER_PACKAGES.filter { it in installed })
            if (hasVpnApp) blockedPkgs.addAll(VPN_PACKAGES.filter { it in installed })
            if (hasSniffer) blockedPkgs.addAll(SNIFFER_PACKAGES.filter { it in installed })

            // VPN state comes from the live network, independent of which VPN apps are installed.
            val isActuallyConnected = isVpnActive(context)

            SecurityStatus(
                isVpnActive = isActuallyConnected,
                hasSnifferApp = hasSniffer,
                hasVpnApp = hasVpnApp,
                hasAdblocker = hasAdblocker,
                blockedPackages = blockedPkgs
            )
        } catch (e: Exception) {
            // On failure the package flags fall back to false but VPN state is still probed, since
            // isVpnActive catches its own errors and returns false.
            Log.e("SecurityChecker", "Error checking security", e)
            SecurityStatus(
                isVpnActive = isVpnActive(context), 
                hasSnifferApp = false, 
                hasVpnApp = false,
                hasAdblocker = false,
                blockedPackages = emptyList()
            )
        }
    }

    /**
     * Full security check:
     * checks installed packages + DNS-based ad blocking.
     */
    suspend fun checkSecurityFull(context: Context): SecurityStatus {
        // The DNS result only widens hasAdblocker and adds nothing to blockedPackages, so DNS-only
        // blocking leaves no ad-blocker names in the list.
        val base = checkSecurity(context)
        val dnsBlocked = isAdsBlockedViaDns()
        return base.copy(hasAdblocker = base.hasAdblocker || dnsBlocked)
    }

    fun getSecurityMessage(context: Context): String? {
        val status = checkSecurity(context)
        // Using the cached flag keeps this function non-suspending; the flag only counts if
        // refreshAdblockerStatus found blocking within the last 60 seconds.
        val adblockerActive = status.hasAdblocker || isCachedDnsAdblockerActive()

        // Branch order sets priority: sniffer with VPN, sniffer, ad blocker with VPN, ad blocker,
        // VPN alone, else null for nothing to report. A sniffer plus an installed ad blocker
        // without VPN gives the sniffer message naming only the sniffer.
        return when {
            // Names every matched package here, ad blockers and installed VPN apps included.
            status.hasSnifferApp && status.isVpnActive -> 
                "VPN and packet analyzer detected. Please disable VPN and uninstall ${status.blockedPackages.joinToString()} to continue."
            // Filtered to sniffer names so other matched packages are not named in this message.
            status.hasSnifferApp -> 
                "Packet analyzer app detected (${status.blockedPackages.filter { it in SNIFFER_PACKAGES }.joinToString()}). Please uninstall it to continue."
            adblockerActive && status.isVpnActive -> {
                // When hasAdblocker is false the signal came only from cached DNS, so there is no
                // package to name.
                if (status.hasAdblocker) {
                    "VPN and ad blocker detected. Please disable VPN and uninstall ${status.blockedPackages.joinToString()} to continue."
                } else {
                    "VPN and DNS-based ad blocker detected. Please disable VPN and disable ad blocking to continue."
                }
            }
            adblockerActive -> {
                // The joined list is unfiltered here and may include VPN app names as well.
                if (status.hasAdblocker) {
                    "Ad blocker detected (${status.blockedPackages.joinToString()}). Please uninstall it to continue using the app."
                } else {
                    "DNS-based ad blocker detected. Please disable ad blocking DNS or VPN to continue using the app."
                }
            }
            status.isVpnActive -> 
                "VPN connection detected. Please disable VPN to continue."
            else -> null
        }
    }

    /**
     * Same installed-package lookup as checkSecurity, limited to the ad-blocker list; any
     * exception reads as no ad blocker.
     */
    fun isAdblockerActive(context: Context): Boolean {
        return try {
            val pm = context.packageManager
            val installed = pm.getInstalledPackages(0)?.map { info -> info.packageName } ?: emptyList<String>()
            ADBLOCKER_PACKAGES.any { it in installed }
        } catch (e: Exception) { false }
    }

    // ── DNS-based ad blocking detection ──────────────────────────────────────

    /**
     * Detects DNS-based ad blocking that doesn't leave traces
     * in installed packages.
     *
     * Strategy: resolve doubleclick.net / googleads domains.
     *   - A domain counts as blocked when every address it resolves to is
     *     loopback, 0.0.0.0 or 127.*, or when resolution fails.
     *   - Otherwise a real HTTP HEAD probe is tried against the domain.
     */
    private var cachedDnsAdblockerActive = false
    /**
     * Epoch milliseconds of the last refresh; zero until refreshAdblockerStatus runs.
     */
    private var lastDnsCheckTime = 0L
    /**
     * Cache lifetime of one minute.
     */
    private const val DNS_CACHE_MS = 60_000L

    suspend fun isAdsBlockedViaDns(): Boolean = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val testDomains = listOf(
            "googleads.g.doubleclick.net",
            "pagead2.googlesyndication.com",
            "ads.google.com",
            "static.doubleclick.net"
        )

        // Number of test domains judged blocked so far.
        var blocked = 0
        for (domain in testDomains) {
            // Domains are checked one after another, each lookup plus optional HEAD probe under
            // its own 3-second limit.
            val result = kotlinx.coroutines.withTimeoutOrNull(3_000L) {
                try {
                    val addresses = java.net.InetAddress.getAllByName(domain)
                    // A successful lookup returns at least one address, so when any address is
                    // routable the HTTPS probe decides.
                    addresses.all { addr ->
                        addr.isLoopbackAddress || addr.hostAddress == "0.0.0.0" ||
                        addr.hostAddress?.startsWith("127.") == true
                    } || probeHostReject(domain)
                } catch (e: java.net.UnknownHostException) {
                    true
                } catch (e: Exception) {
                    true
                }
            } ?: true  // timeout → treat as blocked

            // With four domains the threshold below is 4 / 2 = 2, so three or four blocked domains
            // give true and two give false.
            if (result) blocked++
        }

        // Blocked when more than half of the test domains are unreachable
        blocked > (testDomains.size / 2)
    }

    /**
     * Returns true when the host could not be reached over HTTPS; redirects are not followed, so a
     * 3xx reply still counts as reached.
     */
    private fun probeHostReject(domain: String): Boolean {
        return try {
            // A failure while building the URL or opening the connection falls to the outer catch
            // and also counts as blocked.
            val conn = (java.net.URL("https://$domain").openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 3_000
                requestMethod = "HEAD"
                instanceFollowRedirects = false
            }
            try {
                conn.connect()
                // Any HTTP status means the host was reached, so it does not count toward
                // blocking.
                val code = conn.responseCode
                // Disconnect runs on both the success and failure paths so the connection is
                // released either way.
                conn.disconnect()
                // Only a reply without a valid HTTP status counts as blocked
                code == -1  // reachable = not DNS-blocked
            } catch (e: Exception) {
                conn.disconnect()
                true  // connection refused/timeout = likely DNS-blocked
            }
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Reads only the DNS flag, and only while it is younger than DNS_CACHE_MS; a refresh 61
     * seconds ago yields false even if blocking was found.
     */
    fun isCachedDnsAdblockerActive(): Boolean {
        val now = System.currentTimeMillis()
        return cachedDnsAdblockerActive && (now - lastDnsCheckTime) < DNS_CACHE_MS
    }

    // ── VPN / proxy detection ─────────────────────────────────────────────────

    fun isVpnActive(context: Context): Boolean {
        // Checks in order: VPN transport on the active network, any up non-loopback interface
        // named tun, ppp or vpn, then JVM proxy properties; the first positive returns true.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Without an active network or its capabilities the interface and proxy checks are
            // skipped entirely.
            val active = cm?.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false

            // Android OS VPN transport flag on the active network
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) return true

            // Check tunnel/VPN interfaces only via network interface names
            try {
                val ifaces = java.net.NetworkInterface.getNetworkInterfaces()
                if (ifaces != null) {
                    while (ifaces.hasMoreElements()) {
                        val iface = ifaces.nextElement()
                        if (!iface.isUp || iface.isLoopback) continue
                        // Lowercased so names such as TUN0 also match the prefixes.
                        val name = iface.name.lowercase()
                        // Real VPN interfaces, NOT wlan/eth/rmnet (carrier APNs)
                        if (name.startsWith("tun") ||
                            name.startsWith("ppp") ||
                            name.startsWith("vpn")) {
                            return true
                        }
                    }
                }
            } catch (e: Exception) { /* ignore */ }

            // Check for a system-level proxy
            val proxyHost = System.getProperty("http.proxyHost") ?: System.getProperty("https.proxyHost")
            // https.proxyHost is read only when http.proxyHost is unset; a blank value counts as
            // no proxy.
            if (proxyHost != null && proxyHost.isNotBlank()) {
                // A local proxy on 127.0.0.1 is not treated as a VPN
                if (proxyHost == "127.0.0.1") return false
                return true
            }

            return false
        } catch (e: Exception) {
            Log.e("SecurityChecker", "Error checking VPN status", e)
            return false
        }
    }

    /**
     * Re-checks installed and DNS-based ad blockers.
     * Updates cached value used by getSecurityMessage.
     */
    suspend fun refreshAdblockerStatus(context: Context) {
        // The installed result is only logged; the cache stores the DNS result alone.
        val installed = isAdblockerActive(context)
        val dns = isAdsBlockedViaDns()
        // The cached flag reflects DNS blocking only; installed ad blockers are checked live.
        cachedDnsAdblockerActive = dns
        // The timestamp is taken after the probe finishes, so the one-minute validity starts when
        // the result is known.
        lastDnsCheckTime = System.currentTimeMillis()
        Log.d("SecurityChecker", "Adblocker status refreshed: installed=$installed, dns=$dns")
    }

    /**
     * No DNS probe here; an installed VPN app alone does not block, only a connected VPN, a
     * sniffer or an installed ad blocker does.
     */
    fun shouldBlockRequests(context: Context): Boolean {
        val status = checkSecurity(context)
        return status.isVpnActive || status.hasSnifferApp || status.hasAdblocker
    }
}
