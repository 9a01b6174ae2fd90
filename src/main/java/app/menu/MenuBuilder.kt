package app.menu

import android.content.Context
import android.view.Menu
import android.view.View
import androidx.annotation.MenuRes
import v.p0_2

/**
 * Uses a popup menu anchored to a throwaway View only to inflate menu resources into a Menu.
 */
class MenuBuilder(context: Context) {
    val menu: Menu
        get() = popupMenu.a()

    private val popupMenu = p0_2(context, View(context))

    /**
     * Returns this so inflation can be chained.
     */
    fun inflateMenu(@MenuRes menuResource: Int): MenuBuilder {
        popupMenu.c(menuResource)
        return this
    }
}
