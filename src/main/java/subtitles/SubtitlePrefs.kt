package subtitles

import android.content.Context
import android.content.SharedPreferences

/**
 * The subtitle style the players and the settings screen share, kept in the app's
 * "telsara_prefs" file: text scale, colour and opacity, background colour and opacity, edge
 * style, font family and the vertical position offset (a percent).
 */
object SubtitlePrefs {
    private const val PREFS_NAME = "telsara_prefs"
    private const val KEY_SIZE = "vod_sub_size"
    private const val KEY_TEXT_OPACITY = "vod_sub_text_opacity"
    private const val KEY_BG_OPACITY = "vod_sub_bg_opacity"
    private const val KEY_BG_COLOR = "vod_sub_bg_color"
    private const val KEY_COLOR = "vod_sub_color"
    private const val KEY_EDGE_TYPE = "vod_sub_edge_type"
    private const val KEY_FONT_FAMILY = "vod_sub_font_family"
    private const val KEY_POSITION_OFFSET = "vod_sub_position_offset"

    @JvmStatic
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Text scale, 1.0 being the player's default size. */
    @JvmStatic
    fun textScale(context: Context): Float = prefs(context).getFloat(KEY_SIZE, 1.0f)

    @JvmStatic
    fun setTextScale(context: Context, scale: Float) {
        prefs(context).edit().putFloat(KEY_SIZE, scale).apply()
    }

    /** Text opacity, 0..1. */
    @JvmStatic
    fun textOpacity(context: Context): Float = prefs(context).getFloat(KEY_TEXT_OPACITY, 1.0f)

    @JvmStatic
    fun setTextOpacity(context: Context, opacity: Float) {
        prefs(context).edit().putFloat(KEY_TEXT_OPACITY, opacity).apply()
    }

    /** Background opacity, 0..1; the background is transparent until it is raised. */
    @JvmStatic
    fun backgroundOpacity(context: Context): Float = prefs(context).getFloat(KEY_BG_OPACITY, 0f)

    @JvmStatic
    fun setBackgroundOpacity(context: Context, opacity: Float) {
        prefs(context).edit().putFloat(KEY_BG_OPACITY, opacity).apply()
    }

    @JvmStatic
    fun setBackgroundColor(context: Context, color: Int) {
        prefs(context).edit().putInt(KEY_BG_COLOR, color).apply()
    }

    @JvmStatic
    fun setColor(context: Context, color: Int) {
        prefs(context).edit().putInt(KEY_COLOR, color).apply()
    }

    @JvmStatic
    fun setFontFamily(context: Context, family: String) {
        prefs(context).edit().putString(KEY_FONT_FAMILY, family).apply()
    }

    /**
     * "none", "outline" or "shadow", stored as the caption edge type the players read (0 none, 1
     * outline, 2 drop shadow, as the style buttons store it).
     */
    @JvmStatic
    fun setBgStyle(context: Context, style: String) {
        val edgeType = when (style) {
            "outline" -> 1
            "shadow" -> 2
            else -> 0
        }
        prefs(context).edit().putInt(KEY_EDGE_TYPE, edgeType).apply()
    }

    /** Vertical position offset as a percent, 0..100. */
    @JvmStatic
    fun positionOffset(context: Context): Int = prefs(context).getInt(KEY_POSITION_OFFSET, 0)

    @JvmStatic
    fun setPositionOffset(context: Context, offset: Int) {
        prefs(context).edit().putInt(KEY_POSITION_OFFSET, offset).apply()
    }
}
