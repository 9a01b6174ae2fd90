/*
 * Builds one row of the license list by inflating view_license_list into this LinearLayout and
 * keeping its radio button and title view. The child views are looked up once in the constructor,
 * so setRadioButton and setText can be called any time after construction.
 */
package app.license

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.binding.LayoutHolder
import com.zendelix.gozo.R

/**
 *
 * A view with a text and a radio button that represents a row of the license list.
 *
 */
class LicenseItemView(context: Context) : LinearLayout(context) {

    private lateinit var radioButton: RadioButton
    private lateinit var itemTitleView: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val layoutHolder = LayoutHolder.inflateWithContext(R.layout.view_license_list, context, this)
        radioButton = layoutHolder.findView(R.id.checkbox)
        itemTitleView = layoutHolder.findView(R.id.textview)
    }

    fun setRadioButton(isSelected: Boolean) {
        radioButton.isChecked = isSelected
    }

    fun setText(text: CharSequence) {
        itemTitleView.text = text
    }
}
