/*
 * A horizontal button describing a category: the activity string on the left, the category title
 * on the right, and the category icon tinted with its colour. The constructor inflates the layout
 * and caches the two text views and the icon view. The text colour is then chosen from the
 * categoryButtonLight attribute. setCategory fills in the texts at once, then loads the icon
 * through Glide and hands it to setImage when it is ready.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import app.binding.LayoutHolder
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import app.ui.fragments.ColorUtils
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category

class CategorySelectionButton : LinearLayout {

    private var leftText: TextView? = null
    private var rightText: TextView? = null
    private var iconView: ImageView? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, attrs)
    }

    /**
     * The setters silently do nothing until this has run, because the view fields stay null until
     * the layout is inflated.
     */
    fun inflateLayout(context: Context, attrs: AttributeSet? = null, @LayoutRes layoutId: Int = R.layout.view_category_selection_button) {
        LayoutHolder.Factory.inflateWithContext(layoutId, context, this).apply {
            leftText = findView<TextView>(R.id.text)
            rightText = findView<TextView>(R.id.text2)
            iconView = findView<ImageView>(R.id.icon)
            // Turning off force dark on Android 10 and later keeps the tinted icon from being
            // recoloured by the system dark theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                iconView?.isForceDarkAllowed = false
            }
        }

        // When the attribute is absent, it defaults to false, which means black text.
        context.obtainStyledAttributes(attrs, R.styleable.CategoryButton).apply {
            setLightForeground(getBoolean(R.styleable.CategoryButton_categoryButtonLight, false))
        }
    }

    fun setCategory(category: Category) {
        setRightText(category.title)
        setLeftText(R.string.activity)

        // Without an icon id, the icon view keeps whatever it showed before; it is not cleared.
        category.icon?.id?.let { imageId ->
            val img = OAImage.builder(imageId).build()
            OAGlide.with(context)
                .load(img)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                        // mutate keeps the filter from reaching other users of the same drawable.
                        // SRC_OUT paints the colour only where the drawable is transparent, so the
                        // icon shape appears as a cut-out.
                        drawable.mutate().setColorFilter(ColorUtils.parseColor(category.icon?.color), PorterDuff.Mode.SRC_OUT)
                        setImage(drawable)
                    }
                })
        }
    }

    /**
     * Only the two texts are recoloured; the icon keeps its own tint.
     */
    private fun setLightForeground(light: Boolean) {
        if (light) {
            leftText?.setTextColor(context.getColor(R.color.oa_white))
            rightText?.setTextColor(context.getColor(R.color.oa_white))
        } else {
            leftText?.setTextColor(context.getColor(R.color.oa_black))
            rightText?.setTextColor(context.getColor(R.color.oa_black))
        }
    }

    private fun setLeftText(@StringRes leftText: Int) {
        setLeftText(context.getString(leftText))
    }

    /**
     * A null text hides the view rather than showing it empty. setRightText and setImage follow
     * the same rule.
     */
    private fun setLeftText(leftText: String?) {
        this.leftText?.apply {
            if (leftText != null) {
                visibility = VISIBLE
                text = leftText
            } else {
                visibility = GONE
            }
        }
    }

    private fun setRightText(rightText: String?) {
        this.rightText?.apply {
            if (rightText != null) {
                visibility = VISIBLE
                text = rightText
            } else {
                visibility = GONE
            }
        }
    }

    /**
     * A null drawable hides the icon and also drops the previous drawable, so no stale image
     * remains.
     */
    fun setImage(drawable: Drawable?) {
        iconView?.apply {
            if (drawable != null) {
                visibility = VISIBLE
                setImageDrawable(drawable)
            } else {
                visibility = GONE
                setImageDrawable(null)
            }
        }
    }
}
