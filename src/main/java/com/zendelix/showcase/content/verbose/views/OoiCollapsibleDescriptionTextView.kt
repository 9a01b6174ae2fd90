/*
 * Shows an item's welcome, short, long and tip texts as a collapsible block: a clipped preview in
 * the description text and, when expanded, the full text rows. bind fills the text views, records
 * each filled one in renderedViews and sets the expand button's state. expandRows and collapseRows
 * flip the visibility of every recorded view, so the preview and the full rows swap places, and
 * they re-anchor the button. The button's visibility comes from the force flags or, after layout,
 * from whether the preview is clipped; applyFadeGradient shades the preview while the button
 * shows.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import app.action2.DetailCallback
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.ui.fragments.TextViewHelper
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * This view only displays "welcome_text", "short_text", "long_text" and "tip",
 * and forces the "Read more" button when
 * 1. either "welcome_text" or "short_text" is not empty.
 * 2. "long_text" or "tip" is NOT empty.
 */
class OoiCollapsibleDescriptionTextView(context: Context, private val attrs: AttributeSet) : ConstraintLayout(context, attrs),
        OoiDetailedView {

    /**
     * Only checked for null on click: while it is null, tapping the button does nothing.
     */
    private var detailCallback: DetailCallback? = null
    /**
     * forceHide outranks forceReadMore in both updateReadMore and updateReadMoreVisibility; with
     * neither set, the measured text decides.
     */
    private var forceReadMore = false
    private var forceHide = false
    /**
     * Kept across rebinds, so bind reopens the expanded layout when this is true.
     */
    var expanded = false

    private lateinit var textDescription: TextView
    private lateinit var textShort: TextView
    private lateinit var textLong: TextView
    private lateinit var textAdditionalTitle: TextView
    private lateinit var textTip: TextView
    private lateinit var authorLayout: LinearLayout
    private lateinit var btnReadMore: Button
    /**
     * Views toggled as a group by expandRows and collapseRows; cleared at the start of each bind
     * so no view is flipped twice.
     */
    private val renderedViews = ArrayList<View>()

    init {
        initViews(context)
    }

    /**
     * With neither flag set, the decision is posted because the TextView layout needed to count
     * clipped lines exists only after a layout pass.
     */
    private fun updateReadMore() {
        if (forceHide) {
            btnReadMore.visibility = View.GONE
        } else if (forceReadMore) {
            btnReadMore.visibility = View.VISIBLE
        } else {
            textDescription.post { updateReadMoreVisibility(this) }
        }

        applyFadeGradient()
    }

    // These sections have same purpose, and consist from:
    // welcome_text, short_text, long_text and tip. Other information is not included.
    private fun initViews(context: Context) {
        inflate(context, R.layout.view_description_text_full, this)

        textDescription = findViewById(R.id.description_text)
        textShort = findViewById(R.id.text_short)
        textLong = findViewById(R.id.text_long)
        textAdditionalTitle = findViewById(R.id.text_additional_title)
        textTip = findViewById(R.id.text_additional_text)
        authorLayout = findViewById(R.id.author_tip)
        btnReadMore = findViewById(R.id.description_button_expand)

        // Hidden at runtime until bind decides; the layout editor still shows them.
        if (!isInEditMode) {
            btnReadMore.visibility = View.GONE
            authorLayout.visibility = View.GONE
        }

        // Reads android:maxLines from this view's own attributes and applies it to the preview,
        // defaulting to no limit.
        context.obtainStyledAttributes(this.attrs, intArrayOf(android.R.attr.maxLines)).apply {
            textDescription.maxLines = getInt(0, Integer.MAX_VALUE)
            recycle()
        }
        // Stays hidden until bind finds at least one text to show.
        visibility = View.GONE
    }

    /**
     * Stores the flags before updateReadMore runs, because that method and the posted check read
     * them.
     */
    private fun setReadMoreState(clickListener: View.OnClickListener, forceReadMoreButton: Boolean, forceHideReadMoreButton: Boolean) {
        forceReadMore = forceReadMoreButton
        forceHide = forceHideReadMoreButton
        btnReadMore.setOnClickListener(clickListener)
        updateReadMore()
    }

    // Fades out the description text while the "Read more" button is shown
    fun applyFadeGradient() {
        // No fade while the button is hidden, so the whole text stays at full colour.
        if (forceHide || btnReadMore.visibility == View.GONE) return

        val textView = textDescription
        // Falls back to 5 lines before the text is laid out; e.g. lineHeight 40 px gives a 200 px
        // gradient.
        val lineCount = if (textView.lineCount != 0) textView.lineCount else 5
        ViewLayoutUtils.isDarkMode(context)

        val lineHeight = textView.lineHeight.toFloat()
        val height = lineHeight * lineCount
        val startColor = ContextCompat.getColor(context, R.color.oa_gray_6f)
        val endColor = ContextCompat.getColor(context, R.color.transparent)
        // Vertical gradient from gray to transparent over the text's height; CLAMP keeps anything
        // below it transparent.
        val shader = LinearGradient(0f, 0f, 0f, height, startColor, endColor, Shader.TileMode.CLAMP)
        textView.paint.shader = shader
    }

    fun collapseRows(scrollBefore: Int): Int {
        // Sums the heights only of rows visible before the toggle, i.e. the rows being hidden; the
        // click handler scrolls up by this amount.
        var scrolled = scrollBefore
        renderedViews.forEach {
            scrolled += if (it.visibility == VISIBLE) it.height else 0
            it.visibility = if (it.visibility == VISIBLE) GONE else VISIBLE
        }

        // Anchors the button 20dp below the preview text, which is what shows after collapsing.
        ConstraintSet().apply {
            clone(this@OoiCollapsibleDescriptionTextView)

            connect(R.id.description_button_expand,
                    ConstraintSet.TOP,
                    R.id.description_text,
                    ConstraintSet.BOTTOM,
                    DimensionUtils.dpToPixelSize(context, 20f))
        }.applyTo(this)

        with(btnReadMore) {
            text = context.resources.getString(R.string.ExpandText)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_down_16dp, 0)
        }

        return scrolled
    }

    fun expandRows(scrollBefore: Int = 0): Int {
        var scrolled = scrollBefore
        renderedViews.forEach {
            // Unlike collapseRows, this adds every rendered view's height, whatever its
            // visibility.
            scrolled += it.height
            it.visibility = if (it.visibility == VISIBLE) GONE else VISIBLE
        }

        ConstraintSet().apply {
            clone(this@OoiCollapsibleDescriptionTextView)

            // Anchors the button 20dp below the full-text block, which is what shows after
            // expanding.
            connect(R.id.description_button_expand,
                    ConstraintSet.TOP,
                    R.id.description_text_full,
                    ConstraintSet.BOTTOM,
                    DimensionUtils.dpToPixelSize(context, 20f))
        }.applyTo(this)

        with(btnReadMore) {
            text = context.resources.getString(R.string.CollapseText)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_up_16dp, 0)
        }

        return scrolled
    }

    /**
     * Walks up the ancestors and returns the nearest NestedScrollView, or null if there is none.
     */
    fun findScrollParent(): NestedScrollView? {
        var p: ViewParent? = parent
        while (p != null) {
            if (p is NestedScrollView) return p
            p = p.parent
        }
        return null
    }

    override fun setListener(listener: DetailCallback?) {
        detailCallback = listener
    }

    override fun bind(oax: OAX?, glideRequests: GlideRequests?, formatter: FormatterFactory?, detailed: OoiDetailed) {

        // Resets to hidden with no recorded rows, so a rebind starts from a clean state.
        visibility = View.GONE
        renderedViews.clear()

        val isSocialGroup = detailed.type == OoiType.SOCIAL_GROUP

        // Full description
        if (isSocialGroup) {
            textLong.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

        var isPremiumTour = false
        if (detailed.type == OoiType.TOUR) {
            (detailed as Tour).let {
                // Holds the user's access first; the next line reuses it, so the flag ends true
                // only for a PREMIUM-labelled tour without access, e.g. a null access flag.
                isPremiumTour = it.meta?.premium?.isUserAccess == true
                // Premium tour the user has no access to
                isPremiumTour = it.hasLabel(Label.PREMIUM) && !isPremiumTour
            }
        }

        // Each part is bolded separately: welcome "Hi" and short "Go" give "<b>Hi</b><b>Go</b>";
        // with no texts the result is empty.
        var welcomeAndShortText = detailed.texts?.let {
            it.welcomeText?.let { "<b>$it</b>" } ?: ""
        } ?: ""
        detailed.texts?.let {
            it.short?.let { welcomeAndShortText += "<b>$it</b>" }
        }
        if (TextViewHelper.setHtmlOrHide(textDescription, welcomeAndShortText)) {
            // The button is forced when more text than the preview exists; it is hidden for social
            // groups and locked premium tours.
            val hasLongTextOrTip = !detailed.texts?.long.isNullOrBlank() || !detailed.texts?.tip.isNullOrBlank()
            setReadMoreState(
                    readMoreClickListener(),
                    forceReadMoreButton = hasLongTextOrTip,
                    forceHideReadMoreButton = isSocialGroup || isPremiumTour
            )
            textDescription.visibility = View.VISIBLE
            renderedViews.add(textDescription)
        } else {
            // Without welcome or short text, the long text becomes the preview and only a tip
            // forces the button.
            var p3Text = detailed.texts?.long
            if (TextViewHelper.setHtmlOrHide(textDescription, p3Text)) {
                setReadMoreState(
                        readMoreClickListener(),
                        forceReadMoreButton = !detailed.texts?.tip.isNullOrBlank(),
                        forceHideReadMoreButton = isSocialGroup || isPremiumTour)
                textDescription.visibility = View.VISIBLE
                renderedViews.add(textDescription)
            }
        }

        // The full rows start hidden; the expandRows toggle below or a later click makes them
        // visible.
        textShort.visibility = View.GONE
        textLong.visibility = View.GONE
        authorLayout.visibility = View.GONE

        // welcome_text and short_text
        if (TextViewHelper.setHtmlOrHide(textShort, welcomeAndShortText)) {
            renderedViews.add(textShort)
        }

        // long_text
        if (TextViewHelper.setHtmlOrHide(textLong, detailed.texts?.long)) {
            renderedViews.add(textLong)
        }

        // About the source
        if (TextViewHelper.setHtmlOrHide(textTip, detailed.texts?.tip)) {
            renderedViews.add(authorLayout)
        }

        // Opens the full rows at once for social groups, for an already expanded view, or when
        // there is no preview to collapse to.
        if (isSocialGroup || expanded || !renderedViews.contains(textDescription)) {
            expandRows()
        }

        // An item with no texts at all keeps this view hidden.
        if (renderedViews.isNotEmpty()) {
            visibility = View.VISIBLE
        }
        applyFadeGradient()
    }

    /**
     * The listener holds this view and sends each click to the companion handler.
     */
    fun readMoreClickListener(): OnClickListener = OnClickListener { onReadMoreClick(this) }

    companion object {
        private fun onReadMoreClick(view: OoiCollapsibleDescriptionTextView) {
            if (view.detailCallback != null) {
                view.expanded = !view.expanded
                // Toggles first, so expanded already holds the new state when choosing which
                // method runs.
                val scrolledUp = if (view.expanded) view.expandRows(0) else view.collapseRows(0)
                // After collapsing, scroll back up by the height of the hidden rows
                if (!view.expanded) {
                    val scrollView = view.findScrollParent()
                    // A negative dy scrolls up: collapsing rows of 300 and 200 px scrolls up by
                    // 500 px.
                    scrollView?.scrollBy(0, -scrolledUp)
                }
            }
        }

        private fun updateReadMoreVisibility(view: OoiCollapsibleDescriptionTextView) {
            val descriptionText = view.textDescription

            // Gives up if the text has not been laid out yet, leaving the button as it was.
            val layout = descriptionText.layout ?: return
            val lines = layout.lineCount
            val maxLines = descriptionText.maxLines

            // Clipped means either more lines than maxLines or any line that carries an ellipsis.
            var isEllipsized = lines > maxLines
            if (!isEllipsized) {
                // Check for lines with an ellipsis
                for (i in 0 until lines) {
                    if (layout.getEllipsisCount(i) > 0) {
                        isEllipsized = true
                        break
                    }
                }
            }

            // The force flags are re-read here, when the posted check runs, and can override the
            // measurement.
            isEllipsized = isEllipsized or view.forceReadMore
            isEllipsized = isEllipsized.and(!view.forceHide)
            view.btnReadMore.visibility = if (isEllipsized) View.VISIBLE else View.GONE
            view.applyFadeGradient()
        }
    }
}
