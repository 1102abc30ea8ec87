/*
 * A Gson TypeToken that captures MovieBoxProvider.Media for deserialization.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class MovieBoxProviderParsedSafeMediaType1 : TypeToken<MovieBoxProvider.Media>()
