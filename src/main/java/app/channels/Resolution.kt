package app.channels

import app.live.LstvFixture

data class Resolution(val fixture: LstvFixture, val score: Double)
