/*
 * Reacts to Media3 player events for the VOD screen. It toggles the play/pause buttons, the
 * spinner and the error text. On a ready state it picks default audio and subtitle tracks from
 * stored preferences, but only while the shared trackState flag is false, and then sets the flag
 * true. It then applies any track indices still pending on the activity. When a series episode
 * ends and more episodes remain, it shows the auto-next overlay with a countdown. Playback errors
 * either restart at the default position or show the spinner and reschedule hideUiRunnable.
 */
package com.telsara.app.ui

import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.ui.R
import com.telsara.app.util.AnalyticsHelper
import kotlin.jvm.internal.Ref
import java.util.Locale

/**
 * trackState is a mutable boolean box held by the creator, so whether auto-selection has already
 * run survives across callbacks and is visible outside this listener.
 */
internal class VodPlayerListener(
	private val activity: VodPlayerActivity,
	private val trackState: Ref.BooleanRef
) : Player.Listener {

	/**
	 * Each lookup is null-safe, so a layout missing one of these ids skips that button. INVISIBLE
	 * hides a button but keeps its layout space.
	 */
	override fun onIsPlayingChanged(isPlaying: Boolean) {
		val pv = activity.playerView
		val playBtn = pv.findViewById<View>(R.id.exo_play)
		val pauseBtn = pv.findViewById<View>(R.id.exo_pause)
		val centerPlay = pv.findViewById<ImageButton>(com.telsara.app.R.id.btn_center_play)
		val centerPause = pv.findViewById<ImageButton>(com.telsara.app.R.id.btn_center_pause)
		if (isPlaying) {
			playBtn?.visibility = View.INVISIBLE
			pauseBtn?.visibility = View.VISIBLE
			centerPlay?.visibility = View.INVISIBLE
			centerPause?.visibility = View.VISIBLE
		} else {
			playBtn?.visibility = View.VISIBLE
			pauseBtn?.visibility = View.INVISIBLE
			centerPlay?.visibility = View.VISIBLE
			centerPause?.visibility = View.INVISIBLE
		}
		AnalyticsHelper.setVideoPlaying(isPlaying)
	}

	override fun onPlaybackStateChanged(state: Int) {
		when (state) {
			Player.STATE_BUFFERING -> activity.loadingSpinner.visibility = View.VISIBLE
			Player.STATE_READY -> {
				activity.loadingSpinner.visibility = View.GONE
				activity.errorText.visibility = View.GONE
				// Cancels any pending hideUiRunnable, such as the one onPlayerError posts with a
				// 3000 ms delay.
				activity.mainHandler.removeCallbacks(activity.hideUiRunnable)

				// Apply default track selection priorities one time on ready
				if (!trackState.element) {
					// AUTO-SELECT AUDIO TRACK: prefer the preferred language, then English; 5.1 surround before stereo
					activity.exoPlayer?.let { player ->
						val prefs = activity.applicationContext.getSharedPreferences(
							"telsara_prefs",
							android.content.Context.MODE_PRIVATE
						)
						// The elvis covers a stored null, so prefAudioLang is never null.
						val prefAudioLang = prefs.getString(
							"vod_pref_audio_lang", "default"
						) ?: "default"
						// Unlike subtitles, "off" leaves the player's own audio choice in place
						// rather than disabling audio.
						if (prefAudioLang == "off") {
							// Don't auto-select any audio track
						} else {
							val tracks = player.currentTracks
							val audioGroups = tracks.groups
								.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
							if (audioGroups.isNotEmpty()) {
								// With no explicit language, the two preferred-language tiers are
								// skipped by !useDevice, so English tracks rank 4 to 7 at best.
								val useDevice = prefAudioLang.isBlank() || prefAudioLang == "default"
								val preferredLang = if (useDevice) "en" else prefAudioLang.lowercase()
								// Locale.displayLanguage names the language in the default locale,
								// so "de" gives "german" on an English device but "deutsch" on a
								// German one.
								val preferredDisplay = if (useDevice)
									"english"
								else Locale(prefAudioLang).displayLanguage.lowercase()

								// gIdx indexes the filtered audioGroups list, not tracks.groups,
								// so the override below must look the group up in audioGroups.
								data class AudioCandidate(val groupIndex: Int, val trackIndex: Int, val priority: Int)
								val candidates = mutableListOf<AudioCandidate>()
								audioGroups.forEachIndexed { gIdx, group ->
									for (t in 0 until group.length) {
										val format = group.getTrackFormat(t)
										val lang = format.language?.lowercase() ?: ""
										val label = (format.label ?: "").lowercase()
										val channels = format.channelCount
										// Six or more channels counts as surround. An unknown
										// channel count (Format.NO_VALUE, -1) ranks as stereo.
										val isSurround = channels >= 6

										// Priority: 0=5.1 pref, 1=stereo pref, 2=5.1 pref(label),
										// 3=stereo pref(label), 4=5.1 English, 5=stereo English,
										// 6=5.1 English(label), 7=stereo English(label),
										// 8=device lang, 20=rest
										val priority = when {
											// startsWith also matches region tags: a "pt"
											// preference matches a "pt-br" track.
											!useDevice && (lang == preferredLang || lang.startsWith(preferredLang)) ->
												if (isSurround) 0 else 1
											!useDevice && (label.contains(preferredLang) || label.contains(preferredDisplay)) ->
												if (isSurround) 2 else 3
											lang == "en" || lang.startsWith("en") ->
												if (isSurround) 4 else 5
											label.contains("eng") || label.contains("english") || label.contains("original") ->
												if (isSurround) 6 else 7
											// The device-language tier is reached only when no
											// English rule matched first.
											lang == activity.locale.language.lowercase() ->
												8
											else ->
												20
										}
										candidates.add(AudioCandidate(gIdx, t, priority))
									}
								}

								// minByOrNull keeps the first of equal minima, so ties go to the
								// earlier group and track. With preference "de", German 5.1 scores
								// 0, German stereo 1 and English 5.1 4, so German 5.1 wins.
								val best = candidates.minByOrNull { it.priority }
								if (best != null) {
									Log.d("VodPlayer", "Auto-selecting audio: group=${best.groupIndex} track=${best.trackIndex} (priority=${best.priority})")
									// Re-enables audio in case it was disabled, and replaces any
									// existing audio override with the chosen track.
									player.trackSelectionParameters = player.trackSelectionParameters
										.buildUpon()
										.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
										.setOverrideForType(
											TrackSelectionOverride(
												audioGroups[best.groupIndex].mediaTrackGroup,
												best.trackIndex
											)
										)
										.build()
								}
							}
						}
					}
					// AUTO-SELECT SUBTITLE TRACK: match preference, groups whose id starts with "http" rank after the others
					activity.exoPlayer?.let { player ->
						val prefs = activity.applicationContext.getSharedPreferences(
							"telsara_prefs",
							android.content.Context.MODE_PRIVATE
						)
						val prefSubLang = prefs.getString(
							"vod_pref_sub_lang", "default"
						) ?: "default"
						// "off" disables the text track type entirely, so no subtitle is rendered.
						if (prefSubLang == "off") {
							player.trackSelectionParameters = player.trackSelectionParameters
								.buildUpon()
								.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
								.build()
							Log.d("VodPlayer", "Auto-selected: disabling subtitles because preference is off")
						} else {
							// Resolve the "default" setting to the actual device language at runtime
							val actualLang = if (prefSubLang == "default") activity.locale.language.lowercase() else prefSubLang
							
							val prefLang = actualLang
							// "default" takes the display name from activity.locale; any other
							// value takes it from Locale(prefSubLang).
							val prefDisplayName = if (prefSubLang == "default") activity.locale.displayLanguage.lowercase() else Locale(prefSubLang).displayLanguage.lowercase()
							// Gives an English name for label matching when the display name is in
							// another language. Codes not listed fall back to the display name.
							val prefEnglishName = when (prefLang) {
								"en" -> "english"; "de" -> "german"; "fr" -> "french"
								"es" -> "spanish"; "it" -> "italian"; "pt" -> "portuguese"
								"ru" -> "russian"; "zh" -> "chinese"; "tr" -> "turkish"
								"ar" -> "arabic"; "hi" -> "hindi"
								else -> prefDisplayName
							}

							val tracks = player.currentTracks
							val textGroups = tracks.groups
								.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
							if (textGroups.isNotEmpty()) {
								data class SubCandidate(val groupIndex: Int, val trackIndex: Int, val priority: Int)
								val candidates = mutableListOf<SubCandidate>()
								textGroups.forEachIndexed { gIdx, group ->
									val isHttp = group.mediaTrackGroup.id.startsWith("http")
									for (t in 0 until group.length) {
										val format = group.getTrackFormat(t)
										val lang = format.language?.lowercase() ?: ""
										val label = (format.label ?: "").lowercase()

										// Priority: base 10 for http groups, 0 otherwise, plus
										// 0=pref lang, 1=pref lang prefix, 2=pref(label),
										// 3=English, 4=English(label), 5=rest
										val priority = (if (isHttp) 10 else 0) + when {
											// With "default" on an English device, prefLang is
											// "en", so English tracks already score 0 or 1 here.
											lang == prefLang -> 0
											lang.startsWith(prefLang) -> 1
											label.contains(prefDisplayName) || label.contains(prefEnglishName) -> 2
											lang == "en" || lang.startsWith("en") -> 3
											label.contains("english") -> 4
											else -> 5
										}
										candidates.add(SubCandidate(gIdx, t, priority))
									}
								}

								val best = candidates.minByOrNull { it.priority }
								if (best != null) {
									val group = textGroups[best.groupIndex]
									player.trackSelectionParameters = player.trackSelectionParameters
										.buildUpon()
										.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
										.setOverrideForType(
											TrackSelectionOverride(
												group.mediaTrackGroup,
												best.trackIndex
											)
										)
										.build()
									// Logs the label, or the language code when the label is null.
									val f = group.getTrackFormat(best.trackIndex)
									Log.d("VodPlayer", "Auto-selected subtitle: ${f.label ?: f.language} " +
											"(priority ${best.priority})")
								}
							}
						}
					}
					// Set after both passes, so later ready transitions, such as after a seek
					// rebuffers, skip auto-selection.
					trackState.element = true
				}

				// Restore any pending track selection
				if (activity.selectedTextTrack != -1) {
					VodPlayerActivity.selectTrack(activity, C.TRACK_TYPE_TEXT, activity.selectedTextTrack)
					// Resetting to -1 makes each stored index apply only once.
					activity.selectedTextTrack = -1
				}
				if (activity.selectedAudioTrack != -1) {
					VodPlayerActivity.selectTrack(activity, C.TRACK_TYPE_AUDIO, activity.selectedAudioTrack)
					activity.selectedAudioTrack = -1
				}
				if (activity.selectedVideoTrack != -1) {
					VodPlayerActivity.selectTrack(activity, C.TRACK_TYPE_VIDEO, activity.selectedVideoTrack)
					activity.selectedVideoTrack = -1
				}
			}
			// Non-series content, or a final episode, does nothing on end.
			Player.STATE_ENDED -> {
				if (activity.isSeries && activity.hasMoreEpisodes()) {
					activity.hideAutoNextOverlay()
					activity.layoutAutoNext.visibility = View.VISIBLE
					// Focus moves to the play-next button so key input lands on it while the
					// overlay is visible.
					activity.btnPlayNextNow.requestFocus()
					val totalMs = activity.hideControlsDelayMs
					// The countdown runs for hideControlsDelayMs and is kept in hideControlsTimer
					// on the activity.
					activity.hideControlsTimer = CountdownTimer(activity, totalMs).start()
				}
			}
		}
	}

	override fun onPlayerError(error: PlaybackException) {
		Log.e("VodPlayer", "Player error: ${error.message}", error)
		// Behind-live-window errors seek to the default position first, so the following prepare()
		// restarts playback there instead of at the stale position.
		if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
			activity.exoPlayer?.seekToDefaultPosition()
			activity.exoPlayer?.prepare()
		} else {
			activity.loadingSpinner.visibility = View.VISIBLE
			activity.errorText.visibility = View.GONE
			// Removing before posting keeps repeated errors from stacking several delayed
			// hideUiRunnable callbacks; only the latest 3000 ms delay stays pending.
			activity.mainHandler.removeCallbacks(activity.hideUiRunnable)
			activity.mainHandler.postDelayed(activity.hideUiRunnable, 3000)
		}
	}
}
