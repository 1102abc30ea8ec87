package com.telsara.app.providers

/**
 * Bölüm referansı:
 *   data   = Bölümü tanımlayan veri
 *   season = Sezon numarası
 *   episode= Bölüm numarası
 */
data class Episode(
    val data: String,
    var season: Int? = null,
    var episode: Int? = null,
)
