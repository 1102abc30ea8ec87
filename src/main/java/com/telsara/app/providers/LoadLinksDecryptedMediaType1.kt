/*
 * Gson type token capturing MovieBoxProvider.Media as a full reflective type.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class LoadLinksDecryptedMediaType1 : TypeToken<MovieBoxProvider.Media>()
