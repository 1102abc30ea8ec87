package com.telsara.app.providers

/**
 * Bir oynatılabilir bağlantı; referer, kalite, dil, tip ve başlık
 * bilgileriyle birlikte.
 */
data class ExtractorLink(
    // Kaynak etiketi.
    val source: String,
    val name: String,
    val url: String,
    var referer: String,
    var quality: Int,
    // Opsiyonel dil kodu.
    var lang: String? = null,
    // Opsiyonel tip ipucu.
    var type: Int? = null,
    // İstekte kullanılacak opsiyonel başlıklar.
    var headers: Map<String, String>? = null,
)
