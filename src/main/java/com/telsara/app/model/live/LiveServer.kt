package com.telsara.app.model.live

import f6.b_2

/**
 * Port is held as a String, and headers default to null, so callers must handle both.
 */
data class LiveServer(
    @b_2("ip", alternate = ["host", "server", "address"])
    val ip: String,
    @b_2("port", alternate = ["port_num", "port_number"])
    val port: String,
    @b_2("country_code", alternate = ["country", "cc", "region"])
    val countryCode: String,
    @b_2("headers", alternate = ["extra_headers", "wss_headers"])
    val headers: Map<String, String>? = null // Optional: Extra Header vom Server
)
