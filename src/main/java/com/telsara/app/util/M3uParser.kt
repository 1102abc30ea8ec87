/*
 * Turns M3U playlist text into Channel objects line by line. An #EXTINF line stores a pending
 * name, logo and group, and the next line starting with http turns them into a Channel and clears
 * them. Other lines, such as the header or blank lines, are skipped, and a URL with no pending
 * #EXTINF is dropped.
 */
package com.telsara.app.util

import com.telsara.app.model.Channel

import java.util.regex.Pattern

object M3uParser {

    /**
     * Each pattern accepts a value with or without quotes and stops at the first quote or comma,
     * so a value that contains a comma is cut short.
     */
    private val tvgLogoPattern = Pattern.compile("tvg-logo=\"?([^\",]*)\"?")
    private val groupTitlePattern = Pattern.compile("group-title=\"?([^\",]*)\"?")
    private val tvgCountryPattern = Pattern.compile("tvg-country=\"?([^\",]*)\"?")

    fun parse(content: String, providerId: Int = 10000): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = content.lines()
        
        var currentName: String? = null
        var currentLogo: String? = null
        var currentCategory: String? = null
        
        // With the default 10000, three channels get ids 10000, 10001 and 10002; the ids are
        // unique only within one call.
        var idCounter = providerId

        for (line in lines) {
            val trimmedLine = line.trim()
            if (trimmedLine.startsWith("#EXTINF")) {
                // Parse Metadata
                
                // 1. Name (everything after the last comma)
                val commaIndex = trimmedLine.lastIndexOf(',')
                // Example: '#EXTINF:-1 group-title="News",BBC One' gives the name "BBC One"; a
                // title that itself contains a comma keeps only the part after the last one.
                if (commaIndex != -1) {
                    currentName = trimmedLine.substring(commaIndex + 1).trim()
                } else {
                    currentName = "Unknown Channel"
                }
                
                // 2. Logo
                val logoMatcher = tvgLogoPattern.matcher(trimmedLine)
                currentLogo = if (logoMatcher.find()) logoMatcher.group(1)?.trim() else null
                
                // 3. Category
                val groupMatcher = groupTitlePattern.matcher(trimmedLine)
                currentCategory = if (groupMatcher.find()) groupMatcher.group(1)?.trim() else null
                
            } else if (trimmedLine.startsWith("http") && currentName != null) {
                // This is the stream URL or a Sub-Stream
                
                channels.add(
                    Channel(
                        id = idCounter++,
                        name = currentName!!,
                        logo = currentLogo,
                        group = currentCategory,
                        streamUrl = trimmedLine
                    )
                )
                
                // Reset metadata
                currentName = null
                currentLogo = null
                currentCategory = null
            }
        }
        
        return channels
    }
}
