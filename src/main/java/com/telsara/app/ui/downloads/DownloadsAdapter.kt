/*
 * Declares an empty class whose only member is an empty companion object.
 */
package com.telsara.app.ui.downloads

class DownloadsAdapter {

    companion object
}
