/*
 * Another Gson TypeToken, again capturing MovieBoxProvider.Media.Data for deserialization.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class MovieBoxProviderParsedSafeDataType4 : TypeToken<MovieBoxProvider.Media.Data>()
