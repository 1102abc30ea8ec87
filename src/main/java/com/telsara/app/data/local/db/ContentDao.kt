package com.telsara.app.data.local.db

import app.live.LiveRepository

/**
 * The stored live content of a profile, as SettingsFragment's library refresh clears it. This app
 * keeps its live channels and categories in LiveRepository's caches (memory, and
 * live_channels_cache.json for the channels) for the one server it reads, not in tables of
 * AppDatabase, so the profile id narrows nothing: each call drops that whole cache, and the next
 * load fetches it again. No EPG programs are stored, so there is nothing of them to delete.
 */
interface ContentDao {
    suspend fun deleteLiveChannelsByProfile(profileId: Long)

    suspend fun deleteLiveCategoriesByProfile(profileId: Long)

    suspend fun deleteEpgProgramsByProfile(profileId: Long)
}

/** The ContentDao over LiveRepository's caches; AppDatabase.contentDao hands it out. */
object LiveContentDao : ContentDao {
    override suspend fun deleteLiveChannelsByProfile(profileId: Long) {
        synchronized(LiveRepository) {
            LiveRepository.liveChannels = null
            // A zero time makes the list stale at once.
            LiveRepository.liveChannelsCacheTime = 0L
        }
        LiveRepository().getDiskCacheFile("live_channels_cache.json").delete()
    }

    override suspend fun deleteLiveCategoriesByProfile(profileId: Long) {
        synchronized(LiveRepository) {
            LiveRepository.categoriesCache = null
            LiveRepository.categoriesCacheTime = 0L
        }
    }

    override suspend fun deleteEpgProgramsByProfile(profileId: Long) {
    }
}
