/*
 * Gson type token keeping the generic map-of-lists type of MovieBoxProvider.Items at runtime.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class GetMainPageItemsMapType : TypeToken<Map<String, List<MovieBoxProvider.Items>>>()
