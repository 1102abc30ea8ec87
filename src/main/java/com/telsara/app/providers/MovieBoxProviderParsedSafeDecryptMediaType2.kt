/*
 * A second Gson TypeToken for MovieBoxProvider.Media in a decryption parse.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class MovieBoxProviderParsedSafeDecryptMediaType2 : TypeToken<MovieBoxProvider.Media>()
