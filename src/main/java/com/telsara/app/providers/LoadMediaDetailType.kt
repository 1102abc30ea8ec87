/*
 * Gson type token capturing MovieBoxProvider.MediaDetail as a full reflective type.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class LoadMediaDetailType : TypeToken<MovieBoxProvider.MediaDetail>()
