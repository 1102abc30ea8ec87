/*
 * A Gson TypeToken that captures MovieBoxProvider.Media for a decryption parse.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class MovieBoxProviderParsedSafeDecryptMediaType1 : TypeToken<MovieBoxProvider.Media>()
