package app.channels

import android.content.Context

/**
 * The card size class of a screen, which app.vod.MoviesAdapter uses to size fixed-width cards:
 * the wider the window, the more cards a row shows and the smaller each one is. SMALL is an
 * expanded window (840 dp and wider: TVs, large tablets), MEDIUM a medium one (600 to 840 dp),
 * LARGE a compact one (phones).
 */
enum class FormFactor {
    SMALL,
    MEDIUM,
    LARGE;

    companion object {
        fun of(context: Context): FormFactor {
            val widthDp = context.resources.configuration.screenWidthDp
            return when {
                widthDp >= 840 -> SMALL
                widthDp >= 600 -> MEDIUM
                else -> LARGE
            }
        }

        /**
         * The width in pixels of one card when cardsPerScreen cards fill the screen's width, kept
         * between minDp and maxDp. For example, a 1080 px wide screen at density 3 with 3.3 cards,
         * 96 and 190 dp gives 327 px.
         */
        fun widthFor(context: Context, cardsPerScreen: Float, minDp: Float, maxDp: Float): Int {
            val metrics = context.resources.displayMetrics
            val width = metrics.widthPixels / cardsPerScreen
            return width.coerceIn(minDp * metrics.density, maxDp * metrics.density).toInt()
        }
    }
}
