/*
 * Another Gson TypeToken, again capturing MovieBoxProvider.Media for deserialization.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class MovieBoxProviderParsedSafeMediaType3 : TypeToken<MovieBoxProvider.Media>()
