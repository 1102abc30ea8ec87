package app.channels

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * The data source factory MediaSourceBuilder uses for a stream that comes with a ClearKey key id.
 * A DASH manifest that declares no ContentProtection gets a ClearKey one carrying that key id as
 * its default_KID, so the player hands its tracks to the ClearKey session manager. Segments,
 * other manifests and key ids that are not 32 hex digits pass through unchanged.
 */
@UnstableApi
class KidDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val kid: String
) : DataSource.Factory {

    override fun createDataSource(): DataSource = KidDataSource(upstream.createDataSource(), kid)
}

@UnstableApi
private class KidDataSource(
    private val upstream: DataSource,
    kid: String
) : DataSource {

    // "0123...cdef" (32 hex digits, dashes allowed) becomes the UUID form the manifest uses.
    private val defaultKid: String? = kid.trim().replace("-", "").lowercase()
        .takeIf { it.length == 32 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
        ?.let { "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20)}" }

    private var patched: ByteArrayDataSource? = null
    private var patchedUri: Uri? = null
    private var patchedHeaders: Map<String, List<String>> = emptyMap()

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val isManifest = dataSpec.uri.path.orEmpty().lowercase().endsWith(".mpd")
        if (defaultKid == null || !isManifest) {
            return upstream.open(dataSpec)
        }
        // The whole manifest is read from its start, so the position is applied to the patched copy.
        val whole = dataSpec.buildUpon().setPosition(0).setLength(androidx.media3.common.C.LENGTH_UNSET.toLong()).build()
        val body: ByteArray
        try {
            upstream.open(whole)
            patchedUri = upstream.uri
            patchedHeaders = upstream.responseHeaders
            body = DataSourceUtil.readToEnd(upstream)
        } finally {
            upstream.close()
        }
        val source = ByteArrayDataSource(addContentProtection(String(body, Charsets.UTF_8)).toByteArray(Charsets.UTF_8))
        patched = source
        return source.open(dataSpec)
    }

    private fun addContentProtection(mpd: String): String {
        if (mpd.contains("ContentProtection")) return mpd
        val protection = "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" " +
            "cenc:default_KID=\"$defaultKid\"/>" +
            "<ContentProtection schemeIdUri=\"urn:uuid:e2719d58-a985-b3c9-781a-b030af78d30e\" value=\"ClearKey1.0\"/>"
        var out = Regex("<AdaptationSet\\b[^>]*[^/]>").replace(mpd) { it.value + protection }
        if (!out.contains("xmlns:cenc")) {
            out = out.replaceFirst("<MPD", "<MPD xmlns:cenc=\"urn:mpeg:cenc:2013\"")
        }
        return out
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        patched?.read(buffer, offset, length) ?: upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = if (patched != null) patchedUri else upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        if (patched != null) patchedHeaders else upstream.responseHeaders

    override fun close() {
        val source = patched
        if (source != null) {
            patched = null
            source.close()
        } else {
            upstream.close()
        }
    }
}
