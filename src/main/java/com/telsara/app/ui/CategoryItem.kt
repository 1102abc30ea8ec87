/*
 * Holds a category's display name together with a TvType that may be null.
 */
package com.telsara.app.ui

import com.telsara.app.providers.TvType

data class CategoryItem(val name: String, val type: TvType?)
