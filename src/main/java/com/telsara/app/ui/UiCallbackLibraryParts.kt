package com.telsara.app.ui

/**
 * Mode 3 of [UiCallback], kept out of the build. It is app code, not library code: it hands
 * LocalPlayerActivity's loaded categories to an onCategoriesLoaded that no file declares, no caller
 * builds UiCallback with mode 3, and LocalPlayerActivity.fetchCategories takes the categories in
 * its own callback (the current form of this mode).
 */
class UiCallbackLibraryParts(val mode: Int, val owner: Any?) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode) {
            3 -> {
                return LocalPlayerActivity.onCategoriesLoaded(owner as LocalPlayerActivity, p1 as List<*>?, p2 as String?)
            }
        }
        return Unit
    }
}
