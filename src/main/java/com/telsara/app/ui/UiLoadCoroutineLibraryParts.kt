package com.telsara.app.ui

import database.DbMaintenance
import database.DbSyncTask
import store.PlaybackHolder

/*
 * Suspend bodies from UiLoadCoroutine that belong to libraries, not to the app: they run on
 * obfuscated library types (a playback holder's player future, a database maintenance check and
 * its sync task) that no file declares. Nothing in the app calls them, so they stay out of the
 * build.
 */

internal suspend fun PlaybackHolder.resolvePlayback() = player.get()

internal suspend fun DbMaintenance.runMaintenance() {
        // A sync runs when l() is false or p() is true.
        if (!database.l() || database.p()) {
            syncTask.sync()
        }
    }

internal suspend fun DbSyncTask.runDbSync() {
        sync()
    }

