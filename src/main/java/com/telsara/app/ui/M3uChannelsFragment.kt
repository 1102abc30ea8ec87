/*
 * Loads an M3U playlist, either from a bundled asset named in the arguments or over HTTP, parses
 * it into channels off the main thread, and shows them in two levels on one RecyclerView. The top
 * level lists one row per group with a flag image and a channel count. Tapping a row sets
 * currentGroup and switches to a three-column grid of that group's channels, whose items open the
 * player. The back handler reads currentGroup to choose between returning to the group list and
 * popping the fragment. parseChannels fills countryCodes as a side effect, so it must run before
 * showCategories builds flag URLs.
 */
package com.telsara.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.model.Category
import com.telsara.app.model.Channel
import com.telsara.app.util.PlayerUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale

class M3uChannelsFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var toolbar: Toolbar

    // Start at Top Level (Country Selection) -> currentGroup = null
    var currentGroup: String? = null

    /**
     * Every parsed channel, replaced on the main thread when a load finishes; both list levels are
     * derived from it, and it stays empty until then.
     */
    var channels: List<Channel> = emptyList()
    private val httpClient = OkHttpClient()
    /**
     * Asset name taken from the arguments; when non-null the playlist is read from app assets and
     * the network request is never made.
     */
    private var assetFilename: String? = null
    private val playlistUrl = "https://iptv-org.github.io/iptv/index.country.m3u"

    companion object {
        /**
         * The bundle is always attached, but the asset key is only put when a name is given, so
         * onCreate reads null and the fragment loads from the network.
         */
        fun newInstance(assetFilename: String? = null): M3uChannelsFragment {
            val fragment = M3uChannelsFragment()
            val args = Bundle()
            if (assetFilename != null) {
                args.putString("asset_filename", assetFilename)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        assetFilename = arguments?.getString("asset_filename")
    }

    // Map to store Country Name -> Code (ISO 3166-1 alpha-2) for flags
    private val countryCodes = mutableMapOf<String, String>()
    /**
     * Maps a lowercased English country name to its lowercased two-letter ISO code, e.g. "germany"
     * to "de". It is built in onCreateView and used by parseChannels to infer a code from a group
     * title.
     */
    private val countryNameToCode = mutableMapOf<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_channels, container, false)

        // Initialize country name to code map from the English names of the ISO countries
        val isoCountries = Locale.getISOCountries()
        // Each ISO code is keyed by its English display name in lowercase; empty names are skipped
        // so they cannot become a lookup key.
        isoCountries.forEach { code ->
            val name = Locale("", code).getDisplayCountry(Locale.ENGLISH)
            if (name.isNotEmpty()) {
                countryNameToCode[name.lowercase()] = code.lowercase()
            }
        }
        
        // Fix some common mismatches (iptv-org names vs Java names)
        countryNameToCode["usa"] = "us"
        countryNameToCode["uk"] = "gb"
        countryNameToCode["great britain"] = "gb"
        countryNameToCode["uae"] = "ae"
        countryNameToCode["korea"] = "kr"
        countryNameToCode["south korea"] = "kr"
        countryNameToCode["russia"] = "ru"
        countryNameToCode["vietnam"] = "vn"

        recyclerView = view.findViewById(R.id.recycler_view_channels)
        progressBar = view.findViewById(R.id.progress_bar)
        toolbar = view.findViewById(R.id.toolbar)

        // Starts as a three-column grid while loading; showCategories swaps in a linear list once
        // data arrives.
        recyclerView.layoutManager = GridLayoutManager(context, 3)

        toolbar.title = getString(R.string.title_world_channels)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            // The toolbar arrow always leaves the fragment, even from inside a group, unlike the
            // system back handler below, which first returns to the group list.
            if (isAdded && parentFragmentManager.backStackEntryCount > 0) {
                parentFragmentManager.popBackStack()
            }
        }

        // Registered with viewLifecycleOwner so it is removed along with the view. Because it is
        // always enabled it consumes every back press, which is why the else branch pops the back
        // stack itself.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (currentGroup != null) {
                    // We are in Group view, go back to Country list
                    showCategories()
                } else {
                    if (isAdded && parentFragmentManager.backStackEntryCount > 0) {
                        parentFragmentManager.popBackStack()
                    }
                }
            }
        })

        // Both load paths below hide the spinner on the main thread, on success and on failure.
        progressBar.visibility = View.VISIBLE

        if (assetFilename != null) {
            // Asset reading and parsing run on a plain background thread; only the hand-off of the
            // result touches views, through runOnUiThread.
            Thread {
                try {
                    val inputStream = requireContext().assets.open(assetFilename!!)
                    val playlistContent = inputStream.bufferedReader().use { it.readText() }
                    inputStream.close()
                    
                    val parsedChannels = parseChannels(playlistContent)
                    
                    activity?.runOnUiThread {
                        // The result may arrive after the fragment is detached; isAdded gates all
                        // use of views and context, so late results are dropped.
                        if (isAdded) {
                            progressBar.visibility = View.GONE
                            channels = parsedChannels
                            // An empty parse result leaves the empty initial grid in place with a
                            // toast instead of showing a group list.
                            if (channels.isEmpty()) {
                                Toast.makeText(context, "No channels found in playlist.", Toast.LENGTH_SHORT).show()
                            } else {
                                showCategories()
                            }
                        }
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        if (isAdded) {
                            progressBar.visibility = View.GONE
                            Toast.makeText(context, "Failed to load playlist: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }.start()
        } else {
            val request = Request.Builder().url(playlistUrl).build()
            // enqueue runs the request on OkHttp's worker threads, and onResponse parses there
            // too. Both callbacks switch to the main thread before touching views.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread {
                        if (isAdded) {
                            progressBar.visibility = View.GONE
                            Toast.makeText(context, "Failed to load channels: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        // A missing body becomes an empty string, which parses to no channels and
                        // so reaches the empty-playlist toast.
                        val playlistContent = response.body?.string().orEmpty()
                        val parsedChannels = parseChannels(playlistContent)
                        
                        activity?.runOnUiThread {
                            if (isAdded) {
                                progressBar.visibility = View.GONE
                                channels = parsedChannels
                                if (channels.isEmpty()) {
                                    Toast.makeText(context, "No channels found in playlist.", Toast.LENGTH_SHORT).show()
                                } else {
                                    showCategories()
                                }
                            }
                        }
                    } else {
                        response.close()
                        // A non-2xx status such as 404 is shown in a toast, and channels keeps its
                        // previous value.
                        activity?.runOnUiThread {
                            if (isAdded) {
                                progressBar.visibility = View.GONE
                                Toast.makeText(context, "Server Error: ${response.code}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })
        }

        return view
    }

    /**
     * Walks the lines once. Each #EXTINF line is the header of the next entry, and the first later
     * line starting with http is its stream URL; other lines are ignored. Attribute values come
     * from regexes whose optional quotes match both quoted and unquoted forms, and a value stops
     * at a quote or a comma.
     */
    private fun parseChannels(playlistContent: String): ArrayList<Channel> {
        val result = ArrayList<Channel>()
        val lines = playlistContent.lineSequence().toList()
        // IDs are handed out in parse order starting at 10000, so the third channel gets 10002.
        var currentChannelId = 10000
        var currentChannelName: String? = null
        var currentTvgLogo: String? = null
        var currentGroupName: String? = null
        val patternLogo = java.util.regex.Pattern.compile("tvg-logo=\"?([^\",]*)\"?")
        val patternGroup = java.util.regex.Pattern.compile("group-title=\"?([^\",]*)\"?")
        val patternCountry = java.util.regex.Pattern.compile("tvg-country=\"?([^\",]*)\"?")
        for (line in lines) {
            val cleanLine = line.trim()
            if (cleanLine.startsWith("#EXTINF")) {
                val commaIndex = cleanLine.indexOf(',')
                // The display name is everything after the first comma, e.g. #EXTINF:-1
                // tvg-logo="a.png",News 24 gives "News 24". A header with no comma gets a fixed
                // fallback name.
                currentChannelName = if (commaIndex != -1) cleanLine.substring(commaIndex + 1).trim() else "Unknown Channel"
                val logoMatcher = patternLogo.matcher(cleanLine)
                currentTvgLogo = if (logoMatcher.find()) logoMatcher.group(1)?.trim() else null
                val groupMatcher = patternGroup.matcher(cleanLine)
                currentGroupName = if (groupMatcher.find()) groupMatcher.group(1)?.trim() else null
                val countryMatcher = patternCountry.matcher(cleanLine)
                // Codes are lowercased so they have the same form as the values in
                // countryNameToCode.
                var countryCode = if (countryMatcher.find()) countryMatcher.group(1)?.lowercase() else null
                
                // No country code: try to infer it from the group name (usually a country name)
                if (countryCode == null && currentGroupName != null) {
                    countryCode = countryNameToCode[currentGroupName.lowercase()]
                }
                
                // Add to map if we have both a name and a valid code
                if (currentGroupName != null && countryCode != null) {
                    // A later header in the same group overwrites the earlier code, so the last
                    // one seen decides the group's flag.
                    countryCodes[currentGroupName] = countryCode
                }
                
            } else if (cleanLine.startsWith("http") && currentChannelName != null) {
                // A URL line with no pending header, such as a second URL after an entry, is
                // skipped because currentChannelName has been reset to null.
                result.add(Channel(currentChannelId, currentChannelName, currentTvgLogo, currentGroupName, cleanLine))
                currentChannelId++
                // The URL line ends the entry; the next one starts with a fresh #EXTINF
                currentChannelName = null
                currentTvgLogo = null
                currentGroupName = null
            }
        }
        return result
    }

    /**
     * Rebuilds the top level from channels. Channels without a group fall under the localized
     * unknown-country label, and groups are sorted by name and numbered by sorted position. Each
     * group gets a flag URL only if parseChannels recorded a code for that exact name. For
     * example, "Spain" with 3 channels and "France" with 5 become France with id 0 and count 5,
     * then Spain with id 1 and count 3.
     */
    private fun showCategories() {
        currentGroup = null
        toolbar.title = getString(R.string.title_world_channels)
        recyclerView.layoutManager = LinearLayoutManager(context)
        
        val grouped = channels.groupBy { it.group ?: getString(R.string.unknown_country) }
        val categories = grouped.keys.sorted().mapIndexed { index, name ->
            val code = countryCodes[name]
            val flagUrl = if (code != null) "https://flagcdn.com/w320/${code.lowercase()}.png" else null
            Category(index, name, null, flagUrl, grouped[name]?.size ?: 0)
        }
        
        // A selected row's name goes into currentGroup before showChannels runs; showChannels
        // filters on it and the back handler checks it.
        recyclerView.adapter = CategoryAdapter(ArrayList(categories), null) { category ->
            currentGroup = category.name
            toolbar.title = category.name
            showChannels()
        }
    }

    /**
     * Uses a three-column grid and keeps the channels whose group, as showCategories labels it,
     * equals currentGroup; with no currentGroup the whole list is shown.
     */
    private fun showChannels() {
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        val filteredChannels = if (currentGroup != null) {
            channels.filter { (it.group ?: getString(R.string.unknown_country)) == currentGroup }
        } else {
            channels
        }
        // The player gets the filtered list plus the tapped channel's index in it, e.g. 2 for the
        // third tile.
        recyclerView.adapter = ChannelAdapter(filteredChannels) { channel ->
            PlayerUtils.launchIptvPlaylist(requireContext(), filteredChannels, filteredChannels.indexOf(channel))
        }
    }
}
