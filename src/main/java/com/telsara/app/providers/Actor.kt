package com.telsara.app.providers

/** Actor oyuyan kişinin adı ve fotoğrafı. */
data class Actor(
    val name: String,
    val image: String? = null,
)
