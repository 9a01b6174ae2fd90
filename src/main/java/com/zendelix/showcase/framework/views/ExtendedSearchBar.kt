/*
 * Wraps a Material SearchBar in a FrameLayout together with a rounded backing view, and can lay a
 * region chip over the bar's start. Most public methods pass straight through to the inner bar.
 * setSearchAreaChip is the one with state. For a custom region it replaces any earlier chip and
 * hides the bar's icon. It then adds a card with a one-line label beside the bar's start margin
 * and pads the bar's text once the card has a measured width. Any other argument, null included,
 * undoes all three.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.google.android.material.card.MaterialCardView
import com.google.android.material.search.SearchBar
import com.zendelix.gozo.R

import app.display.dpToPixelSize
import app.display.dpToPixels
import app.search.SuggestFilter

class ExtendedSearchBar : FrameLayout {

    /**
     * Built in the constructor with the Material search bar style, so it is never null.
     */
    private val searchBar: SearchBar
    private var chipCard: MaterialCardView? = null

    private var searchArea: SuggestFilter? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.searchBar = SearchBar(context, null, R.attr.materialSearchBarStyle).apply {
            setNavigationIcon(R.drawable.ic_search_24dp)
        }

        // The search bar and the background view share the same layout params.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // The 52dp start and end margins leave room beside the bar, and
            // setSearchBarMarginStart later changes the start one.
            topMargin = context.dpToPixelSize(12f)
            marginStart = context.dpToPixelSize(52f)
            marginEnd = context.dpToPixelSize(52f)
        }

        // FrameLayout keeps the passed params object as is, so both children hold the very same
        // instance.
        addView(this.searchBar, params)

        addView(View(context).apply {
            // Rounded as the bar is (its ends are half circles), so none of it shows beside the bar's ends.
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, R.color.customer_colors__app_bar))
                cornerRadius = context.dpToPixels(28f)
            }
        }, params)

        // Read after the bar is built from its style, so the frame takes on the style's elevation.
        this.elevation = searchBar.elevation
    }

    fun setNavigationIcon(resId: Int) {
        this.searchBar.setNavigationIcon(resId)
    }

    fun getSearchBar(): SearchBar {
        return this.searchBar
    }

    fun getMenu(): Menu {
        return this.searchBar.menu
    }

    fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener?) {
        this.searchBar.setOnMenuItemClickListener(listener)
    }

    fun setText(text: CharSequence?) {
        this.searchBar.setText(text)
    }

    fun getText(): CharSequence {
        return this.searchBar.text
    }

    fun setHint(hint: String?) {
        this.searchBar.hint = hint
    }

    fun setSearchAreaChip(searchArea: SuggestFilter?) {
        this.searchArea = searchArea

        // Only a custom region builds a chip; null, a visible map area and anywhere all take the
        // reset branch below.
        if (searchArea != null && searchArea is SuggestFilter.CustomRegion) {
            // Removing the old card first keeps repeated calls from stacking several chips.
            this.chipCard?.also {
                removeView(it)
            }
            // The chip takes the place of the bar's search icon, which is not drawn while the chip lies over it.
            this.searchBar.navigationIcon?.let { it.mutate().alpha = 0 }

            this.chipCard = MaterialCardView(context).apply {
                // With the same elevation as the bar, the card, added after it, is drawn above it.
                elevation = this@ExtendedSearchBar.searchBar.elevation
                setStrokeColor(ContextCompat.getColor(context, R.color.transparent))

                // outlineSpotShadowColor exists only from API 28, so older devices keep the
                // default shadow color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    outlineSpotShadowColor = ContextCompat.getColor(context, R.color.transparent)
                }

                // The card is tinted gray, while the label text and its icon are white.
                backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_gray_9f))
                radius = context.dpToPixels(16f)
                useCompatPadding = false

                setContentPadding(context.dpToPixelSize(12f), 0, context.dpToPixelSize(12f), 0)

                addView(TextView(context).apply {
                    // Only the custom region case is reached from this branch, and it uses the
                    // region's own title as the label.
                    when (searchArea) {
                        is SuggestFilter.CustomRegion -> {
                            text = searchArea.regionTitle
                            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_region_16dp, 0, 0, 0)
                        }
                        is SuggestFilter.VisibleMapArea -> {
                            text = context.getString(R.string.map_rectangle)
                            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_16dp, 0, 0, 0)
                        }
                        is SuggestFilter.Anywhere -> {
                            text = context.getString(R.string.search_region_world)
                            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_16dp, 0, 0, 0)
                        }
                    }
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL

                    // With a single line and a 120dp maximum width, a long region title is cut off
                    // with an ellipsis at its end.
                    ellipsize = TextUtils.TruncateAt.END
                    setSingleLine(true)
                    isSelected = true

                    setTextColor(ContextCompat.getColor(context, R.color.oa_white))
                    compoundDrawablePadding = context.dpToPixelSize(4f)
                    // Tints the leading icon with the text's own colors, so it shows in the same
                    // white.
                    TextViewCompat.setCompoundDrawableTintList(this, textColors)

                    maxWidth = context.dpToPixelSize(120f)
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.CENTER_VERTICAL
                })
            }

            // The card is 32dp high and sits 16dp from the top.
            addView(this.chipCard, LayoutParams(LayoutParams.WRAP_CONTENT, context.dpToPixelSize(32f)).apply {
                topMargin = context.dpToPixelSize(16f)
                // The left margin is the bar's start margin plus 6dp, which is 58dp by default. If
                // the bar's params carry no margins, this falls back to 6dp.
                leftMargin = ((this@ExtendedSearchBar.searchBar.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0) + context.dpToPixelSize(6f)
            })

            // Shift the search text so that it starts after the chip.
            this.chipCard?.also { chipCard ->
                when {
                    // The card's measured width is usable only after a finished layout, so
                    // otherwise the padding waits for the card's first layout pass.
                    chipCard.isLaidOut && !chipCard.isLayoutRequested -> {
                        // The text already starts after the icon's slot, and the hidden icon still
                        // takes up room. So 32dp is taken off the card width. For example, a 100px
                        // card at density 2 gives 100 - 64 = 36px of start padding.
                        val navIconPadding = if (this.searchBar.navigationIcon != null) context.dpToPixelSize(32f) else 0
                        this.searchBar.textView.setPadding(chipCard.measuredWidth - navIconPadding, 0, 0, 0)
                    }
                    else -> {
                        chipCard.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // The listener removes itself, so the padding is set from the
                                // first layout only and later size changes of the card do not
                                // adjust it.
                                view.removeOnLayoutChangeListener(this)

                                val navIconPadding = if (this@ExtendedSearchBar.searchBar.navigationIcon != null) context.dpToPixelSize(32f) else 0
                                this@ExtendedSearchBar.searchBar.textView.setPadding(view.measuredWidth - navIconPadding, 0, 0, 0)
                            }
                        })
                    }
                }
            }

            this.chipCard?.setOnClickListener {
                // Tapping the chip behaves like tapping the bar.
                this.searchBar.performClick()
            }
        } else {
            // Resets the three changes the chip branch makes: text padding, icon transparency and
            // the card itself.
            this.searchBar.textView.setPadding(0, 0, 0, 0)
            // The icon was mutated when hidden, so restoring full opacity changes only this bar's
            // icon.
            this.searchBar.navigationIcon?.alpha = 255
            this.chipCard?.also { removeView(it) }
            this.chipCard = null
        }
    }

    fun setSearchBarMarginStart(marginStart: Int) {
        // The bar was added with FrameLayout params, so this cast holds. The backing view shares
        // this params object, so its start margin changes too.
        val lp = this.searchBar.layoutParams as FrameLayout.LayoutParams
        lp.marginStart = marginStart
        this.searchBar.layoutParams = lp
    }

    fun getSearchBarMarginEnd(): Int {
        return (this.searchBar.layoutParams as FrameLayout.LayoutParams).marginEnd
    }

    companion object

}
