/*
 * Inflates a menu resource into a PopupMenu anchored to a throwaway View, so a Menu can be built
 * without showing any popup.
 */
package app.menu

import android.content.Context
import android.view.Menu
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu

class MenuBuilder(context: Context) {
    val menu: Menu
        get() = popupMenu.menu

    private val popupMenu = PopupMenu(context, View(context))

    fun inflateMenu(@MenuRes menuResource: Int): MenuBuilder {
        popupMenu.inflate(menuResource)
        return this
    }
}
