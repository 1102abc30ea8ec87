/*
 * Shared provider helpers: global callbacks for forbidden API responses, a parental-control pass
 * that flags adult search results based on a saved preference, and shortcuts for JSON encoding and
 * request bodies.
 */
package com.telsara.app.providers

import android.content.Context
import com.google.gson.Gson
import com.telsara.app.MyApplication
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

const val INFER_TYPE = 0

/**
 * Callback invoked when the API refuses access without a message.
 */
var onApiForbidden: (() -> Unit)? = null

/**
 * Callback invoked when the API refuses access with a message.
 */
var onApiForbiddenWithMessage: ((String) -> Unit)? = null

/**
 * When parental control is enabled, marks items whose title or genres contain
 * adult keywords as [SearchResponse.isRestricted] = true.
 */
fun List<SearchResponse>.applyParentalControl(): List<SearchResponse> {
    val app: MyApplication = MyApplication.instance
    val prefs = app.getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE)
    // Parental control is off when the preference was never saved, so the list is returned
    // unchanged.
    val isParentalActive = prefs.getBoolean("is_enabled", false)
    
    if (!isParentalActive) return this

    // Each keyword must be bounded by a non-word character or a string edge, so "sex" matches "Sex
    // Drama" but not "Essex".
    val pornKeywords = Regex(
        "(^|\\W)(pron|porn|sex|xxx|hentai|adult|adulte|18\\+|ecchi|smut|erotica|erotic|yaoi|yuri|doujinshi|mature|r-18|r18|nc-17|softcore)(\\W|$)",
        RegexOption.IGNORE_CASE
    )

    // A null title or null genres count as no match. Items that don't match keep the same
    // instance, and isRestricted is only ever set to true here, never cleared.
    return map { item ->
        val isAdult = pornKeywords.containsMatchIn(item.title ?: "") ||
                      item.genres?.any { pornKeywords.containsMatchIn(it) } == true
        if (isAdult) item.copy(isRestricted = true) else item
    }
}

fun Any.toJson(): String = Gson().toJson(this)

fun String.toRequestBody(contentType: MediaType?): RequestBody =
    toRequestBody(contentType)
