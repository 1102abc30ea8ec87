/*
 * Holds one live server endpoint read from JSON by Gson, with several accepted key names for each
 * field.
 */
package com.telsara.app.model.live

import com.google.gson.annotations.SerializedName

/**
 * Gson reads any listed alternate key and writes only the primary one; if several appear, the last
 * read wins.
 */
data class LiveServer(
    @SerializedName("ip", alternate = ["host", "server", "address"])
    val ip: String,
    @SerializedName("port", alternate = ["port_num", "port_number"])
    val port: String,
    @SerializedName("country_code", alternate = ["country", "cc", "region"])
    val countryCode: String,
    @SerializedName("headers", alternate = ["extra_headers", "wss_headers"])
    val headers: Map<String, String>? = null // Optional: Extra Header vom Server
)
