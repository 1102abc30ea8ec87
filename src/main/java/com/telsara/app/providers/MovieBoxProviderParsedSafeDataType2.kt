/*
 * A Gson TypeToken that captures the nested MovieBoxProvider.Media.Data type.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class MovieBoxProviderParsedSafeDataType2 : TypeToken<MovieBoxProvider.Media.Data>()
