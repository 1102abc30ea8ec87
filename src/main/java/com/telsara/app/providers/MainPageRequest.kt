/*
 * Carries a section's data and name into getMainPage calls for each page.
 */
package com.telsara.app.providers

data class MainPageRequest(
    val data: String,
    val name: String
)
