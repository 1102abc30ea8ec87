/*
 * Maps a category name to a logo image URL and fills in a Category's icon from it.
 * getLogoForCategory trims the name, tries an exact key in a fixed table, then a case-insensitive
 * key, and otherwise returns a generic TV logo URL, so it never returns null. resolveLogo first
 * cleans the category's own icon string and calls the lookup only when that cleaned icon is null
 * or blank. It writes the result back into the same Category object.
 */
package com.telsara.app.util

import com.telsara.app.model.Category

object CategoryUtils {
    /**
     * Lookup order is exact key, then any key equal ignoring case, then the generic URL; for
     * example " qatar " trims to "qatar", misses the exact lookup and matches "QATAR" in the
     * second step.
     */
    fun getLogoForCategory(categoryName: String): String {
        val normalizedName = categoryName.trim()
        // The table is built again on every call; the resolution variants of beIN SPORTS all point
        // at the same image, so each of them gets one shared logo.
        val logoMap =
                mapOf(
                        "beIN SPORTS" to "https://images.datasver.com/cms_live/beIN Sports.png",
                        "beIN SPORTS (1080P)" to "https://images.datasver.com/cms_live/beIN Sports.png",
                        "beIN SPORTS (720P)" to "https://images.datasver.com/cms_live/beIN Sports.png",
                        "beIN SPORTS (360P)" to "https://images.datasver.com/cms_live/beIN Sports.png",
                        "beIN SPORTS (244P)" to "https://images.datasver.com/cms_live/beIN Sports.png",
                        "SSC SPORTS" to "https://upload.wikimedia.org/wikipedia/commons/a/af/Saudi_Sports_Company_logo_20210721.png",
                        "SHAHID VIP" to "https://www.arabnews.com/sites/default/files/styles/n_670_395/public/shahid_vip.png?itok=6ghFza7t",
                        "beIN ENTERTAINMENT" to "https://images.datasver.com/cms_live/beIN%20Entertainment.png",
                        "MBC CHANNELS" to "https://images.datasver.com/cms_live/MBC.png",
                        "FRANCE CHANNELS" to "https://cdn.countryflags.com/thumbs/france/flag-button-square-250.png",
                        "TURKISH CHANNELS" to "https://cdn.countryflags.com/thumbs/turkey/flag-button-square-250.png",
                        "KIDS CHANNELS" to "https://play-lh.googleusercontent.com/EZqkww1z8eIPowzBFv-LVwlTnN2oAI5xYbcKWDhLqfGx1eO4DzNTpfe8Nu545BGlV5U=w240-h480",
                        "WEYYAK" to "https://play-lh.googleusercontent.com/Q0XD52XSQ0qc8IYh5G_kUDZb-JxnN27AAXkAozXOkHR2DUoT7ugQs2S0Cxnp3RJpCw=w240-h480",
                        "ALGERIA" to "https://cdn.countryflags.com/thumbs/algeria/flag-button-square-250.png",
                        "MOROCCO" to "https://cdn.countryflags.com/thumbs/morocco/flag-button-square-250.png",
                        "TUNISIA" to "https://cdn.countryflags.com/thumbs/tunisia/flag-button-square-250.png",
                        "LIBYA" to "https://cdn.countryflags.com/thumbs/libya/flag-button-square-250.png",
                        "EGYPTE" to "https://cdn.countryflags.com/thumbs/egypt/flag-button-square-250.png",
                        "SAUDI ARABIA" to "https://cdn.countryflags.com/thumbs/saudi-arabia/flag-button-square-250.png",
                        "UEA" to "https://cdn.countryflags.com/thumbs/united-arab-emirates/flag-button-square-250.png",
                        "PALESTINE" to "https://cdn.countryflags.com/thumbs/palestine/flag-button-square-250.png",
                        "JORDAN" to "https://cdn.countryflags.com/thumbs/jordan/flag-button-square-250.png",
                        "LEBANON" to "https://cdn.countryflags.com/thumbs/lebanon/flag-button-square-250.png",
                        "SYRIA" to "https://cdn.countryflags.com/thumbs/syria/flag-button-square-250.png",
                        "IRAQ" to "https://cdn.countryflags.com/thumbs/iraq/flag-button-square-250.png",
                        "KUWAIT" to "https://cdn.countryflags.com/thumbs/kuwait/flag-button-square-250.png",
                        "BAHRAIN" to "https://cdn.countryflags.com/thumbs/bahrain/flag-button-square-250.png",
                        "QATAR" to "https://cdn.countryflags.com/thumbs/qatar/flag-button-square-250.png",
                        "YEMEN" to "https://cdn.countryflags.com/thumbs/yemen/flag-button-square-250.png",
                        "OMAN" to "https://cdn.countryflags.com/thumbs/oman/flag-button-square-250.png",
                        "SUDAN" to "https://cdn.countryflags.com/thumbs/sudan/flag-button-square-250.png",
                        "Mauritania" to "https://cdn.countryflags.com/thumbs/mauritania/flag-button-square-250.png",
                        "NEWS TV" to "https://i.imgur.com/rDsVU0f.png",
                        "ARABIC CHANNELS" to "https://cdn.countryflags.com/thumbs/arab-league/flag-square-250.png",
                        "beIN SPORTS MAX" to "https://images.datasver.com/cms_live/beIN Sports.png"
                )

        // The containsKey check just before guarantees the non-null assertion below cannot fail.
        if (logoMap.containsKey(normalizedName)) {
            return logoMap[normalizedName]!!
        }

        // Fall back to a case-insensitive key match
        val matchKey = logoMap.keys.find { it.equals(normalizedName, ignoreCase = true) }
        // matchKey comes from the map's own key set, so reading it back always yields a value.
        if (matchKey != null) {
            return logoMap[matchKey]!!
        }

        // Any name with no match, including one that is empty after trimming, ends here.
        return "https://i.imgur.com/genericTV.png"
    }

    /**
     * Returns nothing; the caller sees the result only through category.icon, which is always
     * non-null afterwards.
     */
    fun resolveLogo(category: Category) {
        var iconUrl = category.icon
        if (iconUrl != null) {
            iconUrl = iconUrl.replace("`", "").replace("\\/", "/").trim()
        }

        // An icon made only of spaces or backticks is blank after cleaning and is replaced by the
        // table logo for the category name.
        category.icon = if (iconUrl.isNullOrBlank()) getLogoForCategory(category.name) else iconUrl
    }
}
