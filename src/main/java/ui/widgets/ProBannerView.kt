/*
 * Upgrade banner that stays empty until updateVisibility decides it should be shown. It then
 * builds a white title with an icon and a more-info button inside a 130dp column, and tracks one
 * analytics event. While it has no children it measures as 0×0, so it takes no space. Hiding
 * removes every child, so showing it again rebuilds the content and tracks the event again. Button
 * clicks go to the ProBannerListener set through setListener.
 */
package ui.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.support.PurchaseSettings
import com.zendelix.gozo.R
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.views.StandardButton

open class ProBannerView(context: Context) : FrameLayout(context) {
    /**
     * Receives the more-info click; only one listener is held at a time.
     */
    interface ProBannerListener {
        fun onMoreInfoClicked()
    }

    /**
     * Created by init during construction, so it is set before updateVisibility can run.
     */
    private var checker: PurchaseSettings? = null
    private var listener: ProBannerListener? = null

    init {
        init(context)
    }

    /**
     * Called only when the banner has no children, so it adds exactly one column.
     */
    private fun buildLayout() {
        val margin = context.resources.getDimension(R.dimen.activity_vertical_margin).toInt()

        val linear = LinearLayout(context).apply {
            background = context.getDrawable(R.drawable.pro_banner_image_background_small)
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL
            val paddingH = DimensionUtils.dpToPixelSize(context, 16f)
            val paddingV = DimensionUtils.dpToPixelSize(context, 14f)
            // Relative padding order is start, top, end, bottom: the vertical margin dimension on
            // both sides, 16dp at the top and 14dp at the bottom.
            setPaddingRelative(margin, paddingH, margin, paddingV)
        }

        val ll = LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            DimensionUtils.dpToPixelSize(context, 130f)
        )
        // Only top and bottom margins are set; the column spans the full width.
        ll.setMargins(0, margin, 0, margin)


        val title = TextView(context).apply {
            text = context.getString(R.string.landingpage_pro_selectSubscription)
            setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            compoundDrawablePadding = DimensionUtils.dpToPixelSize(context, 5f)
            gravity = Gravity.CENTER_VERTICAL
            val drawable = context.getDrawable(R.drawable.ic_pro)
            // SRC_ATOP paints the icon's opaque pixels white to match the title text.
            drawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            setPaddingRelative(
                0, 0, 0, DimensionUtils.dpToPixelSize(context, 20f)
            )
        }
        linear.addView(
            title,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )


        val button = StandardButton(
            context
        ).apply {
            text = context.getString(R.string.button_label_moreinfo)
            setBackgroundColor(ContextCompat.getColor(context, R.color.customer_colors__group_a))
            setTextColor(ContextCompat.getColor(context, R.color.oa_black))
            setPadding(0, 0, 0, 0)
            // The listener is read at click time, so one set after the banner was built is still
            // used; with none set, the click does nothing.
            setOnClickListener {
                this@ProBannerView.listener?.onMoreInfoClicked()
            }
        }
        linear.addView(
            button, LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixelSize(context, 40f)
        )
        addView(linear, ll)
    }

    private fun init(context: Context, attrs: AttributeSet? = null) {
        checker = PurchaseSettings(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.isForceDarkAllowed = false
        }
    }

    // Builds the banner only when it should be shown, otherwise removes all views
    fun updateVisibility(isProUser: Boolean) {
        // The banner shows only when the purchase settings allow upgrades and the user is not pro.
        // For example, checkProAccountUpgrades() true and isProUser false builds it on the first
        // call. A second identical call sees one child and neither rebuilds nor tracks again.
        if (checker != null && checker!!.checkProAccountUpgrades() && !isProUser) {
            if (childCount == 0) {
                Analytics2.track(Analytics2.ShowcaseTrackingEvent.SNIPPET_LIST)
                buildLayout()
            }
        } else {
            removeAllViews()
        }
    }

    /**
     * Skipping super.onMeasure while empty keeps the banner at zero size, whatever padding or
     * minimum size FrameLayout would otherwise honor.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0) {
            // The banner has been built and should be measured.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // This View has no child and should not be measured.
            setMeasuredDimension(0, 0)
        }
    }

    /**
     * Replaces any earlier listener.
     */
    fun setListener(listener: ProBannerListener) {
        this.listener = listener
    }
}
