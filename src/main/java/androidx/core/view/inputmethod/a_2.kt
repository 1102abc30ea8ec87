/*
 * A single adapter class serves many callback interfaces from media, messaging, remote-config,
 * transport and UI code. Each override casts the constructor's target to the type its caller
 * expects and then delegates to it. Only accept and onChipsChecked branch on kind, and the other
 * methods ignore it. So an instance must be created with a target whose type matches the interface
 * it is registered for, or the cast throws ClassCastException. Most methods only forward the call.
 * The playback-result, chip-selection, window-insets and HTTP upload handlers hold real logic of
 * their own.
 */
package androidx.core.view.inputmethod

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.leanback.widget.x_2
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.ui.PlayerView
import callbacks.ValueConsumer
import callbacks.ValueFilter
import campaigns.CampaignContent
import cctbackend.CctBackend
import cctmodel.BatchResponse
import cctmodel.LogBatch
import chips.ChipCheckListener
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.encoders.EncodingException
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.inappmessaging.internal.AnalyticsEventsManager
import com.google.firebase.inappmessaging.internal.InAppMessageStreamManager
import com.google.firebase.inappmessaging.internal.MetricsLoggerClient
import com.google.firebase.inappmessaging.internal.ProgramaticContextualTriggers
import com.google.firebase.inappmessaging.internal.ProxyAnalyticsConnector
import com.google.firebase.inappmessaging.internal.TestDeviceHelper
import com.google.firebase.inappmessaging.internal.injection.modules.ProgrammaticContextualTriggerFlowableModule
import com.google.firebase.inappmessaging.internal.injection.modules.TransportClientModule
import com.google.firebase.inappmessaging.model.TriggeredInAppMessage
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.telsara.app.R
import com.telsara.app.ui.LocalPlayerActivity
import com.telsara.app.ui.ShortsPlayerActivity
import com.telsara.app.ui.downloads.DownloadsFragment
import com.telsara.app.ui.movies.DiscoverHostFragment
import com.telsara.app.ui.movies.MovieDetailsFragment
import configtasks.ConfigTaskHolder
import downloadgroups.DownloadGroupImpl
import downloadlist.DownloadGroup
import downloadlist.DownloadListRow
import holders.ActiveDownloadViewHolder
import html.HtmlElement
import html.HtmlNode
import httpclient.HttpClientHolder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.tasks.TasksKt
import pipeline.BoundMapper
import pipeline.CueSink
import pipeline.ListMapping
import pipeline.ListTransformer
import pipeline.TransformSource
import results.PlayerResult
import results.PlayerResultCallback
import sorting.DownloadSortOrder
import transportfn.TransportRequestFunction
import traversal.BottomNavView
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Shared callback that forwards each interface call to [target]; where one method serves
 * several callers, [kind] selects the handler.
 */
class a_2(val kind: Int, val target: Any) : InputConnectionCompat.OnCommitContentListener,
    ListenerSet.IterationFinishedEvent<Any>, TransportRequestFunction, ByteArrayDataSource.UriResolver,
    DefaultTrackSelector.TrackInfo.Factory<Nothing>, TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter, ReorderingBufferQueue.OutputConsumer, Consumer<Any>,
    ListTransformer, ValueConsumer, ValueFilter, Deferred.DeferredHandler<Any>,
    Continuation<Any, Any>, SuccessContinuation<Any, Any>, PlayerView.ControllerVisibilityListener,
    OnApplyWindowInsetsListener, ChipCheckListener, PlayerResultCallback, OnCompleteListener<Any>,
    DownloadListRow, ProgramaticContextualTriggers.Listener,
    MetricsLoggerClient.EngagementMetricsLoggerInterface, BottomNavView {
    override fun test(o: Any): Boolean = InAppMessageStreamManager.j(target as String, o as CampaignContent)
    override fun appendTo(o: HtmlNode, i: Int) = HtmlElement.appendText(o, target as StringBuilder)
    override fun timeUsToTargetTime(l: Long): Long = (target as FlacStreamMetadata).getSampleNumber(l)
    /**
     * Kinds 8, 9, 11 and 12 each have their own branch. Any other value, such as 10 or 21, falls
     * to the else branch and must therefore carry a TestDeviceHelper target.
     */
    override fun accept(o: Any) {
        when (kind) {
            8 -> SubtitleExtractor.a(target as SubtitleExtractor, o as CuesWithTiming)
            9 -> (target as CueSink).onCues(o as CuesWithTiming)
            11 -> FirebaseInAppMessaging.a(target as FirebaseInAppMessaging, o as TriggeredInAppMessage)
            12 -> (target as AnalyticsEventsManager).updateContextualTriggers(o as ActiveDownloadViewHolder)
            else -> (target as TestDeviceHelper).processCampaignFetch(o as ActiveDownloadViewHolder)
        }
    }
    override fun resolve(uri: Uri): ByteArray = ByteArrayDataSource.a(target as ByteArray, uri)
    override fun onPlayerResult(o: Any) {
        val fragment = target as MovieDetailsFragment
        val result = o as PlayerResult
        val resultCode = result.resultCode
        val data = result.data
        // -1 is Activity.RESULT_OK: the player asked to continue with another episode
        if (resultCode == -1) {
            // getIntExtra falls back to -1 when the extra is absent, and a null Intent gives -1
            // too, so -1 marks a missing value on both paths.
            val nextSeason = data?.getIntExtra("next_season", -1) ?: -1
            val nextEpisode = data?.getIntExtra("next_episode", -1) ?: -1
            if (nextSeason != -1 && nextEpisode != -1) {
                // Both season and episode must match. If the list has no such entry, nothing is
                // played and the method only resets the launch state below.
                val nextEpisodeObj = fragment.episodes.firstOrNull { it.season == nextSeason && it.episode == nextEpisode }
                if (nextEpisodeObj != null) {
                    fragment.playEpisode(nextEpisodeObj)
                }
            }
        }
        // This runs for every result code, including cancellation, so the play button is enabled
        // again however the player closed.
        fragment.isLaunchingPlayer = false
        fragment.btnPlay.isEnabled = true
    }
    override fun onComplete(task: Task<Any>) {
        TasksKt.a(target as CompletableDeferred<Any>, task)
    }
    override fun onEventTrigger(s: String) {
        ProgrammaticContextualTriggerFlowableModule.a(target as DownloadGroup, s)
    }
    override fun onChipsChecked(group: ChipGroup, list: ArrayList<*>) {
        when (kind) {
            21 -> {
                val fragment = target as DownloadsFragment
                // Name is checked before size, so a list that somehow holds both chips sorts by
                // name. An empty list, or one holding neither chip, sorts by date.
                fragment.sortOrder = if (list.contains(R.id.chip_sort_name)) DownloadSortOrder.NAME
                    else if (list.contains(R.id.chip_sort_size)) DownloadSortOrder.SIZE
                    else DownloadSortOrder.DATE
                // The whole item list is sorted again with the new order before it goes to the
                // adapter, so the rows shown follow the chip just selected.
                fragment.adapter.b(fragment.sortedItems(fragment.items))
            }
            else -> {
                val fragment = target as DiscoverHostFragment
                if (list.isNotEmpty()) {
                    // Only the first checked id is used. The pager position is the chip's index
                    // among the group's children, so the chips must sit in the same order as the
                    // pages. For example, the third chip child selects page 2.
                    val chipId = list.first() as Int
                    val chip = group.findViewById<Chip>(chipId)
                    val targetIndex = group.indexOfChild(chip)
                    // When the pager already shows that page, no call is made.
                    if (fragment.viewPager.currentItem != targetIndex) {
                        fragment.viewPager.b(targetIndex, false)
                    }
                }
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    override fun create(i: Int, group: TrackGroup, formatSupport: IntArray): List<Nothing> =
        DefaultTrackSelector.b(target as DefaultTrackSelector.Parameters, i, group, formatSupport) as List<Nothing>
    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection =
        RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    /**
     * The first argument is bound into the holder's mapper, and the bound mapper is then applied
     * to each element of the second argument, which must be a List.
     */
    override fun transformList(o: Any, o1: Any): Any {
        val holder = target as TransformSource
        val list = o1 as List<*>
        val mapper = holder.mapper
        return ListMapping.map(list, BoundMapper(mapper, o))
    }
    override fun consume(l: Long, array: ParsableByteArray) {
        FragmentedMp4Extractor.c(target as FragmentedMp4Extractor, l, array)
    }
    override fun then(o: Any): Task<Any> =
        ConfigFetchHandler.b(target as ConfigFetchHandler.FetchResponse, o as ConfigContainer)
    override fun then(task: Task<Any>): Any? = FirebaseRemoteConfig.d(target as ConfigTaskHolder, task)
    override fun onActionSelected(action: HtmlNode, i: Int) {}
    @Throws(IOException::class)
    override fun sendTransportRequest(request: HttpClientHolder): com.google.protobuf.f_2 {
        // The log batch is posted as gzip-compressed JSON. Connection and encoding failures are
        // turned into synthetic status codes instead of exceptions, and on success the server's
        // nextRequestMillis is returned to the caller.
        val b = target as CctBackend
        val url = request.target as URL
        val tag = com.bumptech.glide.d_2.l("CctTransportBackend")
        if (Log.isLoggable(tag, 4)) Log.i(tag, String.format("Making request to: %s", url))
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30,000 ms, while the read timeout comes from the backend
        // object.
        connection.connectTimeout = 30_000
        connection.readTimeout = b.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically, so a 301, 302 or 307 reaches the when below
        // and its Location is handed back to the caller.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.9"))
        // This header matches the GZIPOutputStream wrapping of the body below, and Accept-Encoding
        // lets the reply come back compressed as well.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is set only when the request carries a key. A null key sends the
        // request without it.
        val apiKey = request.apiKey as String?
        if (apiKey != null) connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        // Both use blocks close the gzip stream and the connection stream before responseCode is
        // read, so the compressed body is fully written by then.
        try {
            connection.outputStream.use { os ->
                GZIPOutputStream(os).use { gzipOs ->
                    b.dataEncoder.encode(request.body as LogBatch, BufferedWriter(OutputStreamWriter(gzipOs)))
                }
            }
        } catch (e: ConnectException) {
            com.bumptech.glide.d_2.i("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return com.google.protobuf.f_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            com.bumptech.glide.d_2.i("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return com.google.protobuf.f_2(500, null, 0L)
        } catch (e: EncodingException) {
            com.bumptech.glide.d_2.i("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return com.google.protobuf.f_2(400, null, 0L)
        } catch (e: IOException) {
            com.bumptech.glide.d_2.i("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return com.google.protobuf.f_2(400, null, 0L)
        }
        // responseCode blocks until the server replies. Any IOException thrown here is not caught
        // and propagates, as the @Throws annotation declares.
        val responseCode = connection.responseCode
        val tag2 = com.bumptech.glide.d_2.l("CctTransportBackend")
        if (Log.isLoggable(tag2, 4)) Log.i(tag2, String.format("Status Code: %d", responseCode))
        com.bumptech.glide.d_2.g("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        com.bumptech.glide.d_2.g("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        return when (responseCode) {
            // Only 301, 302 and 307 are treated as redirects, and any other code, 308 included,
            // takes the else branch. A missing Location header would make the URL constructor
            // throw.
            302, 301, 307 -> { val location = connection.getHeaderField("Location"); com.google.protobuf.f_2(responseCode, URL(location), 0L) }
            200 -> {
                connection.inputStream.use { rawStream ->
                    val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(rawStream) else rawStream
                    // The return inside the inline use lambdas leaves the whole method, and both
                    // streams are closed on the way out.
                    stream.use { s -> val nextRequest = BatchResponse.parse(BufferedReader(InputStreamReader(s))).nextRequestMillis; return com.google.protobuf.f_2(responseCode, null, nextRequest) }
                }
            }
            else -> com.google.protobuf.f_2(responseCode, null, 0L)
        }
    }
    override fun handle(provider: Provider<Any>) {
        ProxyAnalyticsConnector.a(target as ProxyAnalyticsConnector, provider)
    }
    override fun invoke(o: Any, set: FlagSet) {
        SimpleBasePlayer.y(target as SimpleBasePlayer, o as Player.Listener, set)
    }
    override fun logEvent(bs: ByteArray) {
        TransportClientModule.a(target as x_2, bs)
    }
    override fun onApplyWindowInsets(view: View, compat: WindowInsetsCompat): WindowInsetsCompat {
        val activity = target as ShortsPlayerActivity
        // The two lookups read the top and bottom system-bar insets from the same
        // Type.systemBars() value.
        val insets = compat.getInsets(WindowInsetsCompat.Type.systemBars()).top
        val bottomInset = compat.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        activity.bottomInset = bottomInset
        val density = activity.resources.displayMetrics.density
        // The base padding scales with screen density. For example, at density 2.75 the top value
        // is (20 × 2.75).toInt() = 55 px, and a 63 px status bar gives a top padding of 118. The
        // bottom value is 24 × 2.75 = 66 px plus the bottom inset.
        val topBarPadding = (20 * density).toInt()
        val bottomBarPadding = (24 * density).toInt()
        // Only the top padding changes, and the other three sides are read back from the same
        // view. If the view is absent, the safe call skips the whole update.
        activity.findViewById<View>(R.id.top_bar)?.setPadding(
            activity.findViewById<View>(R.id.top_bar)?.paddingLeft ?: 0,
            topBarPadding + insets,
            activity.findViewById<View>(R.id.top_bar)?.paddingRight ?: 0,
            activity.findViewById<View>(R.id.top_bar)?.paddingBottom ?: 0
        )
        activity.findViewById<View>(R.id.bottom_bar)?.setPadding(
            activity.findViewById<View>(R.id.bottom_bar)?.paddingLeft ?: 0,
            activity.findViewById<View>(R.id.bottom_bar)?.paddingTop ?: 0,
            activity.findViewById<View>(R.id.bottom_bar)?.paddingRight ?: 0,
            bottomInset + bottomBarPadding
        )
        // The current holder's content view also receives the bottom inset that was stored on the
        // activity above. A null holder passes null here.
        val currentSrt = activity.currentHolder()
        activity.applyBottomInset(currentSrt?.contentView)
        // The same insets object is returned unchanged, so the insets are not consumed by this
        // listener.
        return compat
    }
    override fun onCommitContent(compat: InputContentInfoCompat, i: Int, bundle: Bundle?): Boolean {
        return InputConnectionCompat.a(target as View, compat, i, bundle)
    }
    override fun onVisibilityChanged(i: Int) {
        LocalPlayerActivity.onControllerVisibilityChanged(target as LocalPlayerActivity, i)
    }
    override fun subscribe(e: DownloadGroup) {
        ProgrammaticContextualTriggerFlowableModule.b(target as ProgrammaticContextualTriggerFlowableModule, e as DownloadGroupImpl)
    }
}
