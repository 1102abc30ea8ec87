/*
 * Pairs a request payload string with a main-page section's display name.
 */
package com.telsara.app.providers

data class MainPageData(
    val data: String,
    val name: String
)
