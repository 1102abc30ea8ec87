/*
 * Orders season JSON objects by ascending season_number, treating a missing or non-numeric value
 * as 0.
 */
package com.telsara.app.providers

import org.json.JSONObject

import java.util.Comparator

class SeasonNumberComparator : Comparator<JSONObject> {
    override fun compare(obj1: JSONObject, obj2: JSONObject): Int {
        val s1 = obj1.optInt("season_number", 0)
        val s2 = obj2.optInt("season_number", 0)
        return s1.compareTo(s2)
    }
}
