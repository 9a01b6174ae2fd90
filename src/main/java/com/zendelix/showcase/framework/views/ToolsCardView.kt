/*
 * Shows a pill-shaped card holding a horizontal row of icons separated by one-dp dividers, and
 * reports taps by the tapped view's String tag. addIconView builds an icon and optionally a caret,
 * adds a divider through addDivider, and wires clicks only if the card is clickable at that
 * moment. setClickable later rewires every child through onChildClicked. Both click paths pass the
 * tag to actionListener as the action key, and findChildByTag looks views up by the same tag. The
 * inner LinearLayout is created in init, and actionTextColor and the row methods all depend on it
 * existing first.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import androidx.core.view.children
import app.extensions.setSelectableBackground
import com.google.android.material.card.MaterialCardView
import com.zendelix.gozo.R

class ToolsCardView(context: Context, attrs: AttributeSet) : MaterialCardView(context, attrs) {

    private lateinit var linearLayoutContainer: LinearLayout

    var actionListener: ActionListener? = null

    /**
     * The setter recolours only the TextView children present at that moment; views added later
     * keep their own colour.
     */
    var actionTextColor: Int = 0
        set(value) {
            field = value
            linearLayoutContainer.children.forEach {
                (it as? TextView)?.setTextColor(field)
            }
        }

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))

        linearLayoutContainer = LinearLayout(context).apply {
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        }

        // This must come after the container is built, because the setter walks its children and
        // the lateinit field would throw if unset.
        actionTextColor = ContextCompat.getColor(context, R.color.oa_gray_divider)
        addView(linearLayoutContainer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    fun addIconView(icon: Int, tag: String, addDropDownIcon: Boolean = false, index: Int? = null, fakeDropIconSize: Boolean = false) {
        // The paddings shrink by fixed pixels when there is no caret. If dpToPixelSize returned 16
        // for 8f, a plain icon gets 12 px on each side. An icon with a caret keeps 16 px on the
        // left and 0 on the right, so the caret sits right against it.
        val imagePadding = DimensionUtils.dpToPixelSize(context, 8f) - (if (addDropDownIcon) 0 else 4)
        val verticalPadding = DimensionUtils.dpToPixelSize(context, 4f) - (if (addDropDownIcon) 0 else 2)

        // fakeDropIconSize widens the icon slot from 44 to 60 dp and also creates the caret view,
        // but the caret is added to the row only when addDropDownIcon is set.
        val imageContainerWidth = DimensionUtils.dpToPixelSize(context, if (fakeDropIconSize) 60f else 44f)
        val imageContainerHeight = DimensionUtils.dpToPixelSize(context, 40f)

        val imageView = ImageView(context).apply {
            setTag(tag)
            adjustViewBounds = true
            maxWidth = imageContainerWidth
            maxHeight = DimensionUtils.dpToPixelSize(this.context, 40f)
            setImageResource(icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(imagePadding, verticalPadding,
                    if (addDropDownIcon) 0 else imagePadding, verticalPadding)
            setSelectableBackground()
            // The icon copies the card's clickability at the time it is inserted.
            isClickable = this@ToolsCardView.isClickable
        }

        val dropView =
            if (addDropDownIcon || fakeDropIconSize) ImageView(context).apply {
                // The caret shares the icon's tag, so a tap on it reports the same action key.
                setTag(tag)
                setImageResource(R.drawable.ic_caret_down)
                colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.oa_white), PorterDuff.Mode.SRC_IN)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(0, verticalPadding, imagePadding, verticalPadding)
            } else null

        // Listeners are attached only if the card is already clickable; a later setClickable(true)
        // replaces them with onChildClicked listeners.
        if (this.isClickable) {
            imageView.setOnClickListener { onIconClicked(this, it) }

            dropView?.setOnClickListener { onIconClicked(this, it) }
        }

        val imageParams = LinearLayout.LayoutParams(imageContainerWidth, imageContainerHeight).apply {
            weight = 2f
            gravity = Gravity.CENTER
        }

        val dropParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            weight = 2f
            gravity = Gravity.CENTER
        }

        val hasChild = linearLayoutContainer.childCount > 0

        if (index != null) {
            // Children alternate with dividers, so the requested index is shifted by the one divider
            // after each icon before it
            val actualIndex = index * 2
            // Example: for the row [A, div, B], index 1 gives slot 2. The divider is inserted at
            // 2, then the icon at 2, giving [A, div, new, div, B]. A negative or too-large index,
            // or any index on an empty row, fails this check and falls through to appending.
            if (actualIndex in 0 until linearLayoutContainer.childCount) {
                if (hasChild) {
                    // The divider goes in at the target slot and the icon is then placed in front of
                    // it, so the inserted icon is followed by a divider.
                    addDivider(actualIndex)
                }
                linearLayoutContainer.addView(imageView, actualIndex, imageParams)
                // The caret goes directly after the icon, ahead of the divider inserted above.
                if (addDropDownIcon) linearLayoutContainer.addView(dropView, actualIndex + 1, dropParams)

                return
            }
        }

        // When appending, the divider goes in before the icon, so the row never starts with a
        // divider.
        if (hasChild) addDivider()

        linearLayoutContainer.addView(imageView, imageParams)
        if (addDropDownIcon) linearLayoutContainer.addView(dropView, dropParams)
    }

    fun addDivider(index: Int? = null) {
        val divider = View(context).apply {
            // On API 29+ force dark is turned off so the divider keeps its exact colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }
            setBackgroundResource(R.color.oa_gray_divider)
        }
        val dividerWidth = DimensionUtils.dpToPixelSize(context, 1f)

        if (index != null) {
            // The divider is one dp wide and as tall as the row.
            linearLayoutContainer.addView(divider, index, FrameLayout.LayoutParams(dividerWidth, FrameLayout.LayoutParams.MATCH_PARENT))
        } else {
            linearLayoutContainer.addView(divider, FrameLayout.LayoutParams(dividerWidth, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onSizeChanged(xNew: Int, yNew: Int, xOld: Int, yOld: Int) {
        super.onSizeChanged(xNew, yNew, xOld, yOld)

        // Rounded ends from the measured height
        val radius = yNew / 2F
        // For example, a height of 96 px gives a 48 px radius, which makes both ends semicircles.
        setRadius(radius)
    }

    fun findChildByTag(tag: String): View? = linearLayoutContainer.findViewWithTag(tag)

    /**
     * Every child is re-registered, dividers included. Dividers have no tag, so onChildClicked
     * ignores their taps.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)

        linearLayoutContainer.isClickable = clickable
        linearLayoutContainer.children.forEach {
            if (clickable) {
                it.setOnClickListener { view ->
                    onChildClicked(this, view)
                }
            } else {
                it.setOnClickListener(null)
            }
            it.isClickable = clickable
        }
    }

    /**
     * Both the card and the inner row are painted, because the row has its own gray background
     * that would otherwise cover the card colour.
     */
    fun setColor(color: Int) {
        setCardBackgroundColor(color)
        linearLayoutContainer.setBackgroundColor(color)
    }

    // region ActionListener

    interface ActionListener {
        fun onActionClicked(actionKey: String)
    }

    // endregion ActionListener


    private companion object {

        fun onIconClicked(cardView: ToolsCardView, clickedView: View) {
            // A view without a String tag is ignored, and a null listener drops the action.
            val actionKey = clickedView.tag as? String ?: return
            cardView.actionListener?.onActionClicked(actionKey)
        }

        fun onChildClicked(cardView: ToolsCardView, clickedView: View) {
            val actionKey = clickedView.tag as? String ?: return
            cardView.actionListener?.onActionClicked(actionKey)
        }
    }
}
