/*
 * Groups network and image helpers around one error model. The Glide loaders pass every URL
 * through sanitizeUrl first and use setImageOrClear for empty URLs and for load exceptions.
 * classifyError turns connectivity and a thrown exception into an ErrorState, and showErrorState
 * writes the matching title and message strings into an error layout. The object is also an OkHttp
 * Dns whose lookup returns IPv4 addresses when a host has any.
 */
package app.channels

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.telsara.app.R
import java.io.IOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Dns

object NetworkHelper : Dns {

    /**
     * Backticks and double quotes are removed anywhere in the string before trimming. For example,
     * " `a/b` " becomes "a/b", and a value made only of quotes becomes null.
     */
    fun sanitizeUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return url
            .replace("`", "")
            .replace("\"", "")
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    fun setImageOrClear(view: ImageView, drawableRes: Int?) {
        try {
            // Clearing cancels any pending Glide request for this view, so it cannot later
            // overwrite the image set below. A failure to clear is ignored.
            Glide.with(view).clear(view)
        } catch (e: Exception) {}
        if (drawableRes != null) {
            view.setImageResource(drawableRes)
        } else {
            view.setImageDrawable(null)
        }
    }

    /**
     * The checks run in a fixed order. With no Wi-Fi, cellular or Ethernet transport the result is
     * CONNECTION_FAILED whatever the other arguments are. Next, isApiFailure forces API_FAILED,
     * and only then is the exception type considered.
     */
    fun classifyError(context: Context, throwable: Throwable? = null, isApiFailure: Boolean = false): ErrorState {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        val caps = if (network != null) cm?.getNetworkCapabilities(network) else null

        val hasInternet = caps?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: false

        if (!hasInternet) {
            return ErrorState.CONNECTION_FAILED
        }

        if (isApiFailure) {
            return ErrorState.API_FAILED
        }

        // The three named exceptions are IOException subclasses, so every IOException maps to
        // CONNECTION_FAILED. Any other exception, or a null throwable, maps to API_FAILED.
        return when (throwable) {
            is UnknownHostException,
            is ConnectException,
            is SocketTimeoutException -> ErrorState.CONNECTION_FAILED

            is IOException -> ErrorState.CONNECTION_FAILED

            else -> ErrorState.API_FAILED
        }
    }

    // ══════════════════════════════════════════════════════════════
    // GLIDE IMAGE LOADERS
    // ══════════════════════════════════════════════════════════════

    fun loadPosterImage(view: ImageView, imageUrl: String?) {
        val placeholder = R.drawable.bg_card_placeholder
        val cleanedUrl = sanitizeUrl(imageUrl)
        if (cleanedUrl == null) {
            setImageOrClear(view, placeholder)
            return
        }
        try {
            Glide.with(view)
                .load(cleanedUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .placeholder(R.drawable.bg_card_placeholder)
                .error(R.drawable.bg_card_placeholder)
                .centerCrop()
                .override(1280, 720)
                .into(view)
        } catch (e: Exception) {
            setImageOrClear(view, placeholder)
        }
    }

    /**
     * The placeholder and the error image both default to the same app icon drawable.
     */
    fun loadIconImage(view: ImageView, imageUrl: String?, placeholderRes: Int = R.drawable.ic_oztv_foreground, errorRes: Int = R.drawable.ic_oztv_foreground) {
        val cleanedUrl = sanitizeUrl(imageUrl)
        if (cleanedUrl == null) {
            setImageOrClear(view, placeholderRes)
            return
        }
        try {
            Glide.with(view)
                .load(cleanedUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .placeholder(placeholderRes)
                .error(errorRes)
                .fitCenter()
                .override(200, 200)
                .into(view)
        } catch (e: Exception) {
            setImageOrClear(view, errorRes)
        }
    }

    fun loadThumbnail(
        view: ImageView,
        imageUrl: String?,
        crop: Boolean = false,
        width: Int? = null,
        height: Int? = null
    ) {
        val placeholder = R.drawable.bg_card_placeholder
        val cleanedUrl = sanitizeUrl(imageUrl)
        if (cleanedUrl == null) {
            setImageOrClear(view, placeholder)
            return
        }
        try {
            val req = Glide.with(view)
                .load(cleanedUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .placeholder(R.drawable.bg_card_placeholder)
                .error(R.drawable.bg_card_placeholder)
            
            // The if/else is an expression that yields the request builder. The size override
            // applies only when both width and height are given, and otherwise Glide sizes to the
            // view.
            if (crop) {
                req.centerCrop()
            } else {
                req.fitCenter()
            }.let { builder ->
                if (width != null && height != null) {
                    builder.override(width, height)
                } else {
                    builder
                }
            }.into(view)
        } catch (e: Exception) {
            setImageOrClear(view, placeholder)
        }
    }


    // ══════════════════════════════════════════════════════════════
    // UI INTEGRATION
    // ══════════════════════════════════════════════════════════════

    fun showErrorState(context: Context, errorContainer: View?, type: ErrorState) {
        // With a null container nothing is shown.
        if (errorContainer == null) return

        errorContainer.visibility = View.VISIBLE
        
        // Find views from the included layout
        val tvTitle: TextView? = errorContainer.findViewById<TextView>(R.id.tv_error_title)
            ?: errorContainer.findViewById<TextView>(R.id.tv_splash_error_title)

        val tvMessage: TextView? = errorContainer.findViewById<TextView>(R.id.tv_error_message)
            ?: errorContainer.findViewById<TextView>(R.id.tv_error)
            ?: errorContainer.findViewById<TextView>(R.id.tv_splash_error_message)

        tvTitle?.text = when (type) {
            ErrorState.CONNECTION_FAILED -> context.getString(R.string.error_connection_failed_title)
            ErrorState.API_FAILED -> context.getString(R.string.error_api_failed_title)
        }

        tvMessage?.text = when (type) {
            ErrorState.CONNECTION_FAILED -> context.getString(R.string.error_connection_failed_message)
            ErrorState.API_FAILED -> context.getString(R.string.error_api_failed_message)
        }
    }

    /**
     * InetAddress.getAllByName can throw a NullPointerException on some systems. Here it is
     * rethrown as an UnknownHostException with the original as its cause, which OkHttp treats as a
     * resolution failure.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            // Use system default resolution to get all addresses
            val systemAddresses = try {
                InetAddress.getAllByName(hostname).toList()
            } catch (error: NullPointerException) {
                throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                    initCause(error)
                }
            }

            // Prefer IPv4 addresses so connections go over IPv4 when any exist.
            val ipv4Addresses = systemAddresses.filter { it is Inet4Address }

            // For example, [v6, v4a, v4b] gives [v4a, v4b], and a host with only [v6] keeps [v6].
            return ipv4Addresses.ifEmpty { systemAddresses }
        } catch (e: Exception) {
            // Any failure above, including an UnknownHostException, triggers one more plain
            // lookup. If that lookup fails too, its exception reaches the caller.
            return try {
                InetAddress.getAllByName(hostname).toList()
            } catch (error: NullPointerException) {
                throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                    initCause(error)
                }
            }
        }
    }
}
