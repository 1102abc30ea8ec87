/*
 * Models event list rows as a sealed class. A row is either a league header or a match item. Each
 * item field carries a SerializedName key, and the getters derive its time text, title and live, upcoming or
 * finished state.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

sealed class Event {
    data class LeagueHeader(
        val league: String,
        val logoUrl: String?
    ) : Event()

    data class EventItem(
        @SerializedName("id") val id: Long?,

        @SerializedName("champions") val league: String?,

        @SerializedName("team_1") val team1: Team?,

        @SerializedName("team_2") val team2: Team?,

        @SerializedName("start_time") val startTime: Long?,

        @SerializedName("end_time") val endTime: Long?,

        @SerializedName("channel") var channelName: String?,

        @SerializedName("commentary") var commentary: String?,

        @SerializedName("match_time") val matchTime: String?,

        @SerializedName("status") val status: String?,

        @SerializedName("final_time") val finalTime: String?,

        @SerializedName("match_url") val matchUrl: String?,

        @SerializedName("league_logo") val leagueLogo: String? = null,

        @SerializedName("channels") var channels: List<MatchChannel>? = null

    ) : Event() {

        val time: String get() {
            return if (startTime != null) {
                // startTime is in seconds and is multiplied by 1000 for Date. A value of 3600
                // becomes 3600000 ms and is shown as HH:mm in the default time zone. A null
                // startTime gives an empty string.
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(startTime * 1000))
            } else ""
        }

        /**
         * A missing team or name becomes "?", so a null team1 against a team named B gives "? vs
         * B".
         */
        val title: String get() = "${team1?.name ?: "?"} vs ${team2?.name ?: "?"}"

        /**
         * This property and liveScore sit outside the constructor. Data-class equals, hashCode and
         * copy therefore ignore them.
         */
        var liveMinute: String? = null

        var liveScore: String? = null

        val isLive: Boolean get() {
            if (matchTime == null) return false
            val cleanTime = matchTime

            // An apostrophe, as in 45', "Live", "direct" or an Arabic marker all mark a match as
            // live. Matching is substring-based.
            return cleanTime.contains("'") ||
                    cleanTime.contains("Live", ignoreCase = true) ||
                    cleanTime.contains("مباشر") ||
                    cleanTime.contains("direct", ignoreCase = true)
        }

        val isUpcoming: Boolean get() {
            if (matchTime == null) return false
            val cleanTime = matchTime

            return cleanTime.contains("Upcoming", ignoreCase = true) ||
                    cleanTime.contains("قادمة") ||
                    cleanTime.contains("venir", ignoreCase = true)
        }

        val isFinished: Boolean get() {
            // The live and upcoming checks take precedence. Any other non-empty matchTime, such as
            // "FT", counts as finished, while null or empty counts as not finished.
            if (isLive || isUpcoming) return false

            if (matchTime != null && matchTime.isNotEmpty()) return true
            return false
        }
    }
}
