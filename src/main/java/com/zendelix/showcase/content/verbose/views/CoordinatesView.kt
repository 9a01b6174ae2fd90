/*
 * Shows a list of coordinates as selectable buttons under a header, each button copying its value,
 * plus an optional link whose click the caller supplies. Both constructors inflate the coordinates
 * layout into this view and cache the wrapper and header, so they are ready before any public
 * method runs. Buttons and the map link are appended to the same wrapper in call order. Nothing is
 * cleared first, so each call adds to what is already there.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.coordinates.CoordinatesHelper
import app.display.DimensionUtils
import app.extensions.copyToClipboard
import app.extensions.setBold
import app.menu.Navigator
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.BaseFragment

internal class CoordinatesView : LinearLayout {
    /**
     * Container that receives the map link and the coordinate buttons; it is assigned in
     * inflateViews, which both constructors call.
     */
    private lateinit var wrapper: LinearLayout
    private lateinit var headerDescriptionView: HeaderDescriptionView

    // -----------------------------------------------------------------------------------------------------------------
    //  --  i n i t
    // -----------------------------------------------------------------------------------------------------------------

    constructor(context: Context) : super(context) {
        inflateViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateViews(context, attrs)
    }

    fun inflateViews(context: Context, attrs: AttributeSet? = null) {
        // Inflating with this as root attaches the layout's views to this LinearLayout, so the
        // lookups below search its own children.
        View.inflate(context, R.layout.coordinates_view, this)
        wrapper = findViewById(R.id.coordinates_wrapper)
        headerDescriptionView = findViewById(R.id.header_description_view)
    }
    // -----------------------------------------------------------------------------------------------------------------

    fun addShowOnMapButton(listener: OnClickListener) {
        val context = context
        val padding = DimensionUtils.dpToPixelSize(context, 16f)
        val showCoordinatesOnMapButton = TextView(context)
        showCoordinatesOnMapButton.setText(R.string.coordinates_showonmap)
        showCoordinatesOnMapButton.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
        showCoordinatesOnMapButton.setBold()
        showCoordinatesOnMapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Equal padding on all four sides, computed from 16f, surrounds the text link.
        showCoordinatesOnMapButton.setPadding(padding, padding, padding, padding)
        showCoordinatesOnMapButton.setOnClickListener(listener)
        wrapper.addView(showCoordinatesOnMapButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    fun addCoordinateButtons(coordinates: List<CoordinatesItem>?, fragment: BaseFragment?) {
        // The info button is configured even when coordinates is null, because this happens before
        // the early return.
        headerDescriptionView.setInfoButton(fragment, Navigator.NavigationTarget.COORDINATES)

        coordinates ?: return

        for (item in coordinates) {
            val value = item.value
            // The label is derived from the item's raw type value and its title.
            val typeLabel = CoordinatesHelper.getTypeLabel(
                    context,
                    item.type.mRawValue,
                    item.title
            )
            // Tapping the button and tapping its action icon both pass the coordinate value to
            // copyToClipboard: the row goes through copyCoordinate with the item, and the icon
            // goes through copyTextOnClick with the value string.
            val coordinateButton = createCoordinateButton(value, typeLabel) {
                copyCoordinate(
                        item,
                        this,
                        it
                )
            }
            wrapper.addView(coordinateButton, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * The description is set before the title, and forceShow is passed only to the title.
     */
    fun setHeader(@StringRes headerTitle: Int, headerDescription: String, forceShow: Boolean) {
        setDescription(headerDescription)
        setHeaderTitle(headerTitle, forceShow)
    }

    fun setDescription(description: String) {
        headerDescriptionView.setDescription(description)
    }

    fun setHeaderTitle(@StringRes title: Int, forceShow: Boolean) {
        headerDescriptionView.setHeaderResource(title, forceShow)
    }

    fun createCoordinateButton(value: String, title: String, onClickListener: OnClickListener): SelectionButton {
        val coordinateButton = SelectionButton(context)
        coordinateButton.text = value
        coordinateButton.setTextTypeface(Typeface.BOLD)
        coordinateButton.subText = title
        coordinateButton.setOnClickListener(onClickListener)
        coordinateButton.setDividerColor(ColorDrawable(ContextCompat.getColor(coordinateButton.context, R.color.oa_transparent)))
        coordinateButton.setActionIcon(R.drawable.ic_clone_24dp) { copyTextOnClick(value, coordinateButton, it) }
        return coordinateButton
    }

    /**
     * Both flags are handed unchanged to the header view.
     */
    fun setTopSeparatorVisible(shouldShowTopSeparator: Boolean, forceShow: Boolean) {
        headerDescriptionView.setSeparatorEnabledNow(shouldShowTopSeparator, forceShow)
    }

    companion object {

        private fun copyTextOnClick(text: String, coordinateButton: SelectionButton, view: View) {
            val context = coordinateButton.context
            text.copyToClipboard(context)
        }

        private fun copyCoordinate(item: CoordinatesItem, coordinatesView: CoordinatesView, view: View) {
            val coord = item.value
            coord.copyToClipboard(coordinatesView.context)
        }
    }
}
