package com.zendelix.showcase.framework.navigation

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.MenuRes
import androidx.appcompat.view.menu.MenuBuilder
import com.google.android.material.navigation.NavigationView

/**
 * A row of menu entries (icon over title) shown in the drawer header, e.g. the activities menu or
 * a mirror of the bottom bar. The entries are rebuilt from [getMenu] on [invalidate].
 */
@SuppressLint("RestrictedApi")
class MenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val menu = MenuBuilder(context)
    private var listener: NavigationView.OnNavigationItemSelectedListener? = null
    private var selectedItemId = 0
    private var shownSignature: String? = null

    init {
        orientation = HORIZONTAL
    }

    fun getMenu(): Menu = menu

    fun inflateMenu(@MenuRes menuRes: Int) {
        MenuInflater(context).inflate(menuRes, menu)
        rebuild()
    }

    fun setOnNavigationItemSelectedListener(listener: NavigationView.OnNavigationItemSelectedListener?) {
        this.listener = listener
    }

    fun setSelectedItemId(itemId: Int) {
        selectedItemId = itemId
        shownSignature = null
        rebuild()
    }

    override fun invalidate() {
        super.invalidate()
        rebuild()
    }

    private fun rebuild() {
        @Suppress("SENSELESS_COMPARISON")
        if (menu == null) return
        val items = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }
        val signature = items.joinToString { "${it.itemId}:${it.title}:${it.itemId == selectedItemId}" }
        if (signature == shownSignature) return
        shownSignature = signature
        removeAllViews()
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        items.forEach { item ->
            addView(TextView(context).apply {
                text = item.title
                gravity = Gravity.CENTER
                setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null)
                setPadding(pad, pad, pad, pad)
                isSelected = item.itemId == selectedItemId
                setOnClickListener { if (listener?.onNavigationItemSelected(item) == true) setSelectedItemId(item.itemId) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
