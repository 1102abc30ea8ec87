package com.telsara.app.ui

// Episodes of one season
data class SeasonData(val seasonNumber: Int, val episodes: List<EpisodeData>)
