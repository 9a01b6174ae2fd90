/*
 * Builds a single-selection row of buttons from pro levels or graph groups, inflating one
 * MaterialButton per entry and choosing its icon by level. Both setData overloads feed entries to
 * addProButton, which checks the first button added. Buttons with a level above zero become
 * non-checkable and instead report their child index to selectionListener through the companion's
 * onButtonClicked. A null listener at click time drops the click, so the listener should be set
 * before those buttons can be tapped.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.community.GraphType
import com.zendelix.sdk.objects.community.UserStatsGraphGroup
import com.zendelix.showcase.framework.ViewLayoutUtils

class ToggleGroupWithPro(context: Context, attrs: AttributeSet?) :
    MaterialButtonToggleGroup(context, attrs) {

    var selectionListener: ButtonSelectionListener? = null

    /**
     * At most one button can be checked, and the user cannot uncheck the last checked one.
     */
    init {
        isSingleSelection = true
        isSelectionRequired = true
    }

    private val layoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Gives the checked button's position among the group's children, or null while
     * checkedButtonId is NO_ID.
     */
    fun getActiveButtonIndex(): Int? {
        val id = checkedButtonId
        return id.takeIf { it != View.NO_ID }?.let { indexOfChild(findViewById(id)) }
    }

    /**
     * Each pair is (pro level, fallback drawable). With zero or one entry the method returns early
     * and does not change visibility.
     */
    fun setData(proLevelsAndDrawables: List<Pair<Int, Int>>) {
        // A single entry needs no toggle group
        if (proLevelsAndDrawables.size <= 1) {
            return
        }

        isVisible = true

        for ((proLevel, fallbackDrawable) in proLevelsAndDrawables) {
            addProButton(proLevel, fallbackDrawable)
        }
    }

    fun addProButton(proLevel: Int, fallbackDrawable: Int) {
        // On API 29+ in dark mode a dark layout is used, and force dark is turned off so the
        // system does not darken it again.
        val button = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewLayoutUtils.isDarkMode(context)) {
            (layoutInflater.inflate(R.layout.toggle_group_button_dark, this, false) as MaterialButton)
                .apply { isForceDarkAllowed = false }
        } else {
            layoutInflater.inflate(R.layout.toggle_group_button, this, false) as MaterialButton
        }

        // A fresh id is needed because checkedButtonId and findViewById(button.id) both identify
        // buttons by id.
        button.id = generateViewId()

        // Levels 1 and 2 get the pro icons; any other level uses the fallback. For example, level
        // 3 with a bar-graph fallback shows the bar icon.
        val drawableId = when (proLevel) {
            1 -> R.drawable.ic_pro_24dp
            2 -> R.drawable.ic_pro_plus_24dp
            else -> fallbackDrawable
        }

        button.icon = ContextCompat.getDrawable(context, drawableId)

        addView(button)

        // The first added button becomes the checked one
        button.isChecked = getActiveButtonIndex() == null

        // Locked buttons cannot be checked; a tap is passed to the selection listener instead of
        // changing the selection.
        if (proLevel > 0) {
            button.isCheckable = false
            button.setOnClickListener {
                onButtonClicked(
                    pro = this,
                    button = button,
                    view = it
                )
            }
        }
    }

    fun setButtonSelectionListener(listener: ButtonSelectionListener) {
        selectionListener = listener
    }

    /**
     * Only LINE and BAR graphs get buttons. A group of two graphs where one has another type still
     * shows the group, but with only one button.
     */
    fun setData(graphGroup: UserStatsGraphGroup) {
        if (graphGroup.graphs.size < 2) {
            return
        }

        isVisible = true

        for (graph in graphGroup.graphs) {
            when (graph.graphType) {
                GraphType.LINE -> addProButton(
                    proLevel = graph.restrictedMemberLevel,
                    fallbackDrawable = R.drawable.ic_statistics_line_graph_24dp
                )
                GraphType.BAR -> addProButton(
                    proLevel = graph.restrictedMemberLevel,
                    fallbackDrawable = R.drawable.ic_statistics_bar_graph_24dp
                )
                else -> Unit
            }
        }
    }


    // region ButtonSelectionListener

    interface ButtonSelectionListener {

        fun onButtonSelected(buttonIndex: Int)
    }

    // endregion ButtonSelectionListener


    private companion object {

        fun onButtonClicked(pro: ToggleGroupWithPro, button: MaterialButton, view: View) {
            pro.selectionListener?.onButtonSelected(pro.indexOfChild(pro.findViewById(button.id)))
        }
    }
}
