/*
 * Pairs a mutable channel list that allows null entries with ts.
 */
package app.live

import com.telsara.app.model.live.NetflyChannel

data class ChEntry(
    @JvmField val channels: MutableList<NetflyChannel?>,
    val ts: Long,
)
