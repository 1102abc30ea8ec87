package com.telsara.app.providers

/** Oyuncu + rolü. */
data class ActorData(
    val actor: Actor,
    val roleString: String? = null,
)
