/*
 * Gson type token capturing the nested MovieBoxProvider.MediaDetail.Data type for deserialisation.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class LoadMediaDetailDataType : TypeToken<MovieBoxProvider.MediaDetail.Data>()
