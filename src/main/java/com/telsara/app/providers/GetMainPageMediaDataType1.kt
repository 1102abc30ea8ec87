/*
 * Gson type token capturing the nested MovieBoxProvider.Media.Data type for deserialisation.
 */
package com.telsara.app.providers

import com.google.gson.reflect.TypeToken

class GetMainPageMediaDataType1 : TypeToken<MovieBoxProvider.Media.Data>()
