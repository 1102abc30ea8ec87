/*
 * The two callback shapes the extractors hand their results to: one subtitle file at a time, one
 * playable link at a time.
 */
package com.telsara.app.providers.extractors

import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile

typealias SubtitleCallback = (SubtitleFile) -> Unit

typealias StreamCallback = (ExtractorLink) -> Unit
