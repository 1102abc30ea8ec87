/*
 * Pairs a data string with a name for one home page entry.
 */
package com.telsara.app.providers

data class HomePageData(
    val data: String,
    val name: String
)
