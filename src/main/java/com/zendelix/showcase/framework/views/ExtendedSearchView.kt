/*
 * Wraps a Material SearchView in a FrameLayout and lays a rounded card over its top row to show
 * the current search area, shifting the edit text's start padding so the query does not run under
 * the card. Each assignment to searchAreaChip rebuilds the card, notifies the registered
 * SearchAreaListeners with the old and new values, and records the old value unless it was a
 * custom region. setSearchAreaChipWithFallback reads that recorded value back. Tapping the card
 * either drops a custom region or opens a popup to pick map area or worldwide. A transition
 * listener animates the card with the search view, and SavedState keeps both the current and
 * previous areas across state restores.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.content.ContextCompat
import app.display.dpToPixelSize
import app.display.dpToPixels
import app.search.SuggestFilter
import com.google.android.material.card.MaterialCardView
import com.google.android.material.search.SearchBar
import com.google.android.material.search.SearchView
import com.zendelix.gozo.R
import androidx.core.widget.TextViewCompat
import androidx.appcompat.view.ContextThemeWrapper

/**
 * Search view with some additional features like a search area chip.
 */
class ExtendedSearchView : FrameLayout {

    /**
     * Assigned in the constructor before searchAreaChip is first set, because the setter reads its
     * elevation, editText and isShowing.
     */
    private val searchView: SearchView

    // Container for the content shown inside the search view
    private val contentContainer = FrameLayout(context).apply { id = LAYOUT_ID }

    /**
     * Notified on every assignment of searchAreaChip. addSearchAreaListener skips listeners that
     * are already in the list.
     */
    private val searchAreaListeners = mutableListOf<SearchAreaListener>()

    /**
     * The setter does the same work every time, even when the same value is assigned again: it
     * rebuilds the card and notifies the listeners.
     */
    var searchAreaChip: SuggestFilter? = null
        set(value) {
            // The old value is captured before it is overwritten so that the listeners and
            // previousSearchAreaChip receive it.
            val oldValue = field
            field = value
            // With no area there is no card, and the edit text padding goes back to zero so the
            // text starts at the left edge again.
            if (value == null) {
                val editText: EditText = searchView.editText
                editText.setPadding(0, 0, 0, 0)
                chipCard?.let { removeView(it) }
                chipCard = null
            } else {
                // Any existing card is detached first, so at most one chip card is attached at a
                // time.
                chipCard?.let { removeView(it) }

                // Create card to hold the chip
                chipCard = MaterialCardView(context).also {
                    // In a FrameLayout, elevation decides drawing order. Matching the search
                    // view's elevation, and adding the card after it, keeps the card on top
                    // instead of under the elevated search view.
                    it.elevation = searchView.elevation
                    it.strokeColor = ContextCompat.getColor(context, R.color.transparent)
                    // outlineSpotShadowColor exists only from API 28, so older devices keep the
                    // default shadow color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        it.outlineSpotShadowColor = ContextCompat.getColor(context, R.color.transparent)
                    }

                    it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_gray_9f))
                    it.radius = context.dpToPixels(16f)
                    it.useCompatPadding = false
                    it.setContentPadding(
                        context.dpToPixelSize(12f),
                        0,
                        context.dpToPixelSize(12f),
                        0
                    )

                    // The card starts hidden while the search view is closed. Later visibility
                    // changes come from the transition listener in the constructor.
                    it.isVisible = searchView.isShowing

                    // Create text view to display chip title...
                    val chipText = TextView(context).also { chipText ->

                        when (value) {
                            is SuggestFilter.VisibleMapArea, is SuggestFilter.DefaultArea -> {
                                // VisibleMapArea and DefaultArea share one label. The trailing
                                // arrow marks the chip as opening the area popup.
                                chipText.text = chipText.context.getString(R.string.search_region_map)
                                chipText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                    0,
                                    0,
                                    R.drawable.ic_arrowhead_down_16dp,
                                    0
                                )
                            }
                            is SuggestFilter.Anywhere, is SuggestFilter.NoArea -> {
                                chipText.text = chipText.context.getString(R.string.search_region_world)
                                chipText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                    0,
                                    0,
                                    R.drawable.ic_arrowhead_down_16dp,
                                    0
                                )
                            }
                            is SuggestFilter.CustomRegion -> {
                                // A custom region shows its own title, with a leading region icon
                                // and a trailing clear icon. Tapping it removes the region instead
                                // of opening the popup.
                                chipText.text = value.regionTitle
                                chipText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                    R.drawable.ic_search_region_16dp,
                                    0,
                                    R.drawable.ic_clear_16dp,
                                    0
                                )
                            }
                        }
                        chipText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        chipText.ellipsize = TextUtils.TruncateAt.END
                        chipText.setSingleLine()
                        chipText.isSelected = true
                        chipText.setTextColor(ContextCompat.getColor(chipText.context, R.color.oa_white))
                        chipText.compoundDrawablePadding = chipText.context.dpToPixelSize(4f)
                        // The compound drawables are tinted with the text's color list, so the
                        // icons follow the white text color.
                        TextViewCompat.setCompoundDrawableTintList(chipText, chipText.textColors)
                        // Caps the chip at 120dp. Because the text is single line with END
                        // ellipsizing, longer titles are cut off with an ellipsis.
                        chipText.maxWidth = chipText.context.dpToPixelSize(120f)
                    }
                    it.addView(chipText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL))
                }

                // Position chip in the top row and left of the search view's text field
                val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, context.dpToPixelSize(32f))
                layoutParams.topMargin = context.dpToPixelSize(20f)
                layoutParams.leftMargin = context.dpToPixelSize(58f)

                // The card is added after the search view, so it sits above it in the child order.
                addView(chipCard, layoutParams)

                // The text padding equals the card's measured width plus 8dp. For example, a card
                // 200px wide at density 2 gives 200 + 16 = 216px of left padding.
                chipCard?.run {
                    // Set left padding of the search view's text to avoid overlap with chip
                    if (isLaidOut && !isLayoutRequested) {
                        searchView.editText.setPadding(measuredWidth + context.dpToPixelSize(8f), 0, 0, 0)
                    } else {
                        addOnLayoutChangeListener(object : OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // The listener removes itself on the first layout change, so it
                                // sets the padding only once for this card.
                                v.removeOnLayoutChangeListener(this)
                                searchView.editText.setPadding(v.measuredWidth + context.dpToPixelSize(8f), 0, 0, 0)
                            }
                        })
                    }

                    setOnClickListener {
                        // value is captured here, so the click handler acts on the area this card
                        // was built for.
                        onSearchAreaChipClicked(value, this@ExtendedSearchView, it)
                    }
                }
            }

            // Listeners run after the card has been updated, and they also run when the area is
            // cleared to null.
            searchAreaListeners.forEach { it.onSearchAreaChanged(oldValue, value) }

            // Custom regions are never recorded as the previous area, so the fallback can only
            // restore a non-custom area or null. The first assignment in the constructor records
            // null.
            if (oldValue !is SuggestFilter.CustomRegion) {
                previousSearchAreaChip = oldValue
            }
        }

    /**
     * Holds the area that was active before the current one, excluding custom regions. It is read
     * by setSearchAreaChipWithFallback and saved in SavedState.
     */
    private var previousSearchAreaChip: SuggestFilter? = null

    /**
     * Holds the currently attached chip card, or null while searchAreaChip is null.
     */
    private var chipCard: MaterialCardView? = null

    val editText: EditText
        get() = searchView.editText

    /**
     * The contentContainer property initializer has already run here. searchView must be assigned
     * before searchAreaChip is set at the end of the constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        searchView = SearchView(context, null, R.attr.materialSearchViewStyle)
        addView(searchView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        elevation = searchView.elevation
        setBackgroundColor(context.getColor(R.color.transparent))

        // Content is placed inside the search view. Callers locate it through contentContainerId.
        searchView.addView(contentContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // On SHOWING, a custom region chip appears at once. Any other chip starts at zero scale
        // and alpha and grows to full size after a 50ms delay. Any running animation is cancelled
        // first so the two phases cannot overlap.
        searchView.addTransitionListener { _, _, newState ->
            if (newState == SearchView.TransitionState.SHOWING) {
                chipCard?.animate()?.cancel()
                chipCard?.isVisible = true
                if (searchAreaChip is SuggestFilter.CustomRegion) {
                    return@addTransitionListener
                }
                chipCard?.alpha = 0f
                chipCard?.scaleX = 0f
                chipCard?.scaleY = 0f
                chipCard?.animate()?.setStartDelay(50)?.scaleX(1f)?.scaleY(1f)?.alpha(1f)
                    ?.setInterpolator(AccelerateInterpolator())?.start()
            } else if (newState == SearchView.TransitionState.HIDING) {
                // On HIDING, the card is first reset to full size. A custom region chip is then
                // hidden at once, while any other chip shrinks and fades and is hidden when the
                // animation ends.
                chipCard?.animate()?.cancel()
                chipCard?.alpha = 1f
                chipCard?.scaleX = 1f
                chipCard?.scaleY = 1f
                if (searchAreaChip is SuggestFilter.CustomRegion) {
                    chipCard?.isVisible = false
                } else {
                    chipCard?.animate()?.scaleX(0f)?.scaleY(0f)?.alpha(0f)
                        ?.setInterpolator(AccelerateInterpolator())
                        ?.withEndAction {
                            chipCard?.isVisible = false
                        }
                }
            }
        }

        // Long queries are truncated with a trailing ellipsis.
        searchView.editText.ellipsize = TextUtils.TruncateAt.END

        // Default search area
        searchAreaChip = SuggestFilter.VisibleMapArea
    }

    fun setText(text: CharSequence?) {
        searchView.setText(text)
    }

    fun setHint(text: CharSequence) {
        searchView.setHint(text)
    }

    fun addTransitionListener(transitionListener: SearchView.TransitionListener) {
        searchView.addTransitionListener(transitionListener)
    }

    /**
     * Duplicates are detected with equality. A new lambda instance is never equal to an earlier
     * one, so it is always added.
     */
    fun addSearchAreaListener(listener: SearchAreaListener) {
        if (!searchAreaListeners.contains(listener)) {
            searchAreaListeners.add(listener)
        }
    }

    fun show() {
        searchView.show()
    }

    fun hide() {
        searchView.hide()
    }

    fun getText(): CharSequence {
        return searchView.text
    }

    val isShowing: Boolean
        get() = searchView.isShowing

    fun setStatusBarSpacerEnabled(enabled: Boolean) {
        searchView.setStatusBarSpacerEnabled(enabled)
    }

    val contentContainerId: Int
        get() {
            return contentContainer.id
        }

    fun setupWithSearchBar(searchBar: SearchBar) {
        searchView.setupWithSearchBar(searchBar)
    }

    /**
     * Copies the current area into the bar right away, then keeps the bar in sync through a search
     * area listener.
     */
    fun setupWithSearchBar(extendedSearchBar: ExtendedSearchBar) {
        setupWithSearchBar(extendedSearchBar.getSearchBar())

        extendedSearchBar.setSearchAreaChip(searchAreaChip)
        addSearchAreaListener { _, new -> extendedSearchBar.setSearchAreaChip(new) }
    }

    fun setAnimatedNavigationIcon(value: Boolean) {
        searchView.setAnimatedNavigationIcon(value)
    }

    fun setMenuItemsAnimated(value: Boolean) {
        searchView.setMenuItemsAnimated(value)
    }

    /**
     * Examples: if the previous area is Anywhere, the result is Anywhere whatever the fallback is.
     * If there is no previous area and the fallback is a CustomRegion, the custom region is
     * dropped and VisibleMapArea is used.
     */
    fun setSearchAreaChipWithFallback(fallbackSearchArea: SuggestFilter) {
        var searchArea = if (previousSearchAreaChip == null) fallbackSearchArea else previousSearchAreaChip
        // Don't restore a custom region
        if (searchArea is SuggestFilter.CustomRegion) {
            searchArea = null
        }
        // A non-null value is required here to restore the chip (this could be improved)
        if (searchArea == null) {
            searchArea = SuggestFilter.VisibleMapArea
        }
        // The assignment goes through the setter, so the card is rebuilt and the listeners are
        // notified.
        searchAreaChip = searchArea
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any state this class did not produce is passed to the superclass unchanged.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        searchAreaChip = state.searchArea
        // This must come after the searchAreaChip assignment. The setter overwrites
        // previousSearchAreaChip with the old value, and this line puts back the saved one.
        previousSearchAreaChip = state.previousSearchArea

        super.onRestoreInstanceState(state.superState)
    }

    override fun onSaveInstanceState(): Parcelable {
        val ss = SavedState(super.onSaveInstanceState())
        ss.searchArea = searchAreaChip
        ss.previousSearchArea = previousSearchAreaChip
        return ss
    }

    /**
     * Each area is stored as three strings: class name, region id and region title. Id and title
     * are null unless the area is a CustomRegion.
     */
    internal class SavedState : BaseSavedState {
        var searchArea: SuggestFilter? = null
        var previousSearchArea: SuggestFilter? = null

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads follow the exact order used by writeToParcel. A class name other than the three
         * matched below yields null, and a missing region id becomes an empty string.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            var className = parcel.readString()
            var regionId = parcel.readString()
            var regionTitle = parcel.readString()
            searchArea = when (className) {
                SuggestFilter.VisibleMapArea::class.java.name -> SuggestFilter.VisibleMapArea
                SuggestFilter.Anywhere::class.java.name -> SuggestFilter.Anywhere
                SuggestFilter.CustomRegion::class.java.name -> SuggestFilter.CustomRegion(regionId ?: "", regionTitle)
                else -> null
            }

            className = parcel.readString()
            regionId = parcel.readString()
            regionTitle = parcel.readString()
            previousSearchArea = when (className) {
                SuggestFilter.VisibleMapArea::class.java.name -> SuggestFilter.VisibleMapArea
                SuggestFilter.Anywhere::class.java.name -> SuggestFilter.Anywhere
                SuggestFilter.CustomRegion::class.java.name -> SuggestFilter.CustomRegion(
                    regionId ?: "",
                    regionTitle
                )

                else -> null
            }
        }

        /**
         * Layout: superclass state first, then the current area's three strings, then the previous
         * area's three strings.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(searchArea?.let { it::class.java.name })
            out.writeString((searchArea as? SuggestFilter.CustomRegion)?.regionId)
            out.writeString((searchArea as? SuggestFilter.CustomRegion)?.regionTitle)

            out.writeString(previousSearchArea?.let { it::class.java.name })
            out.writeString((previousSearchArea as? SuggestFilter.CustomRegion)?.regionId)
            out.writeString((previousSearchArea as? SuggestFilter.CustomRegion)?.regionTitle)
        }

        companion object DEFAULT_COMPANION {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        /**
         * The id is generated once when the companion is initialised, so every ExtendedSearchView
         * shares the same container id.
         */
        val LAYOUT_ID = View.generateViewId()

        private fun onSearchAreaChipClicked(searchArea: SuggestFilter?, view: ExtendedSearchView, anchor: View) {
            // A custom region chip works as a clear button: it reverts to the previous non-custom
            // area, or to the map area if there is none.
            if (searchArea is SuggestFilter.CustomRegion) {
                view.setSearchAreaChipWithFallback(SuggestFilter.VisibleMapArea)
                return
            }

            val popup = PopupMenu(
                ContextThemeWrapper(view.context, R.style.AppTheme_PopupMenu),
                anchor
            )
            popup.inflate(R.menu.change_search_area_popup_menu)
            // An exclusive checkable group, so checking one item unchecks the others.
            popup.menu?.setGroupCheckable(R.id.group_change_search_area, true, true)

            // Anywhere checks worldwide. Every other area, including null, DefaultArea and NoArea,
            // checks the map area.
            when (searchArea) {
                is SuggestFilter.Anywhere -> {
                    popup.menu?.findItem(R.id.item_worldwide)?.isChecked = true
                }
                else -> popup.menu?.findItem(R.id.item_map_area)?.isChecked = true
            }

            popup.setOnMenuItemClickListener { item ->
                onSearchAreaMenuItemClicked(popup, view, item)
            }
            popup.show()
        }

        /**
         * Always returns true, so every item click counts as handled. Unknown ids leave the area
         * unchanged.
         */
        private fun onSearchAreaMenuItemClicked(menu: PopupMenu, view: ExtendedSearchView, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                R.id.item_map_area -> {
                    menu.menu?.findItem(R.id.item_map_area)?.isChecked = true
                    // The assignment goes through the setter, which rebuilds the chip and notifies
                    // the listeners, including a synced ExtendedSearchBar.
                    view.searchAreaChip = SuggestFilter.VisibleMapArea
                }
                R.id.item_worldwide -> {
                    menu.menu?.findItem(R.id.item_worldwide)?.isChecked = true
                    view.searchAreaChip = SuggestFilter.Anywhere
                }
                else -> {
                    // NOP
                }
            }
            return true
        }
    }

    fun interface SearchAreaListener {
        fun onSearchAreaChanged(oldValue: SuggestFilter?, newValue: SuggestFilter?)
    }

}
