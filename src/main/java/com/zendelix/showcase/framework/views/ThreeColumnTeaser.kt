/*
 * A compound view shows a title, three columns that each have a title, an icon and a text, an
 * optional extra text and an action button, plus a loading-state overlay. The only constructor
 * inflates the layout into this LinearLayout and looks up every child once, so all setters can use
 * the lateinit fields straight away. Callers fill each column and the button with text and click
 * callbacks, can hide the second or third column, and drive setProgressState. While the state is
 * busy or erroneous, the content container is hidden and only the loading view shows.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R

/**
 * This View consists of a title followed by three independently updatable
 * columns (first, second, third).
 *
 * Each column has its own title, icon and text.
 * Below the columns an optional additional text and an action button are shown.
 */
class ThreeColumnTeaser : LinearLayout {

    /**
     * Parent of the columns, titles and button; setProgressState toggles its visibility as one
     * unit.
     */
    private lateinit var contentContainer: ConstraintLayout
    private lateinit var loadingStateView: LoadingStateView

    private lateinit var teaserTitle: TextView

    private lateinit var firstTitle: TextView
    private lateinit var secondTitle: TextView
    private lateinit var thirdTitle: TextView

    private lateinit var firstColumn: LinearLayout
    private lateinit var secondColumn: LinearLayout
    private lateinit var thirdColumn: LinearLayout

    /**
     * The icons are readable from outside so callers can set their images, but only this view
     * assigns them.
     */
    lateinit var firstIcon: ImageView
        private set
    lateinit var secondIcon: ImageView
        private set
    lateinit var thirdIcon: ImageView
        private set

    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView

    private lateinit var additionalString: TextView

    private lateinit var btnAction: StandardButton

    /**
     * Child views exist only after initViews, so the setters below are valid once construction
     * finishes.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    /**
     * attrs is accepted but not read, and the constructor never passes it.
     */
    private fun initViews(context: Context, attrs: AttributeSet? = null) {
        // Passing this as the root attaches the inflated children to this view, so the
        // findViewById calls that follow can find them.
        inflate(context, R.layout.view_three_column_teaser, this)
        contentContainer = findViewById(R.id.content_container)
        teaserTitle = findViewById(R.id.three_column_teaser_title)

        firstColumn = findViewById(R.id.three_column_teaser_first)
        secondColumn = findViewById(R.id.three_column_teaser_second)
        thirdColumn = findViewById(R.id.three_column_teaser_third)

        firstTitle = findViewById(R.id.three_column_teaser_first_title)
        secondTitle = findViewById(R.id.three_column_teaser_second_title)
        thirdTitle = findViewById(R.id.three_column_teaser_third_title)

        firstIcon = findViewById(R.id.three_column_teaser_first_icon)
        secondIcon = findViewById(R.id.three_column_teaser_second_icon)
        thirdIcon = findViewById(R.id.three_column_teaser_third_icon)

        firstText = findViewById(R.id.three_column_teaser_first_text)
        secondText = findViewById(R.id.three_column_teaser_second_text)
        thirdText = findViewById(R.id.three_column_teaser_third_text)

        btnAction = findViewById(R.id.three_column_teaser_action_button)
        additionalString = findViewById(R.id.three_column_teaser_additional_string)

        loadingStateView = findViewById(R.id.loading_state)
    }

    /**
     * Each call replaces the previous click listener instead of adding another.
     */
    fun setActionButton(btnText: String, clickCallback: () -> Unit) {
        btnAction.text = btnText
        btnAction.setOnClickListener {
            clickCallback()
        }
    }

    /**
     * Only the icon is clickable; the column's title and text get no listener. A later call
     * replaces both the texts and the callback.
     */
    fun setFirstColumn(title: String, text: String, clickCallback: () -> Unit) {
        firstTitle.text = title
        firstIcon.setOnClickListener {
            clickCallback()
        }
        firstText.text = text
    }

    fun setSecondColumn(title: String, text: String, clickCallback: () -> Unit) {
        secondTitle.text = title
        secondIcon.setOnClickListener {
            clickCallback()
        }
        secondText.text = text
    }

    fun setThirdColumn(title: String, text: String, clickCallback: () -> Unit) {
        thirdTitle.text = title
        thirdIcon.setOnClickListener {
            clickCallback()
        }
        thirdText.text = text
    }

    /**
     * GONE rather than INVISIBLE, so the hidden column gives up its space in the layout.
     */
    fun setSecondColumnVisible(show: Boolean) {
        secondColumn.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setThirdColumnVisible(show: Boolean) {
        thirdColumn.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Null hides the text view. Any non-null string, even an empty one, sets it and makes it
     * visible again.
     */
    fun setAdditionalTextOrHide(text: String?) {
        if (text == null) {
            additionalString.visibility = View.GONE
        } else {
            additionalString.text = text
            additionalString.visibility = View.VISIBLE
        }
    }

    /**
     * The callback is wrapped in a lambda and passed to the loading view, which decides when
     * reload is offered.
     */
    fun setLoadingStateOnReloadClickListener(reloadCallback: () -> Unit) {
        loadingStateView.setOnReloadClickListener {
            reloadCallback()
        }
    }

    /**
     * The content shows only in the IDLE states; for example, BUSY_MESSAGE or ERRONEOUS_ICON hides
     * it while the loading view shows its own state.
     */
    fun setProgressState(state: LoadingStateView.State) {
        loadingStateView.state = state
        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE
            -> contentContainer.visibility = View.VISIBLE
            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE
            -> contentContainer.visibility = View.GONE
            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE,
            LoadingStateView.State.ERRONEOUS_ICON
            -> contentContainer.visibility = View.GONE
        }
    }

    /**
     * Sets only the heading above the three columns; the column titles are set through the column
     * setters.
     */
    fun setTitle(title: String) {
        this.teaserTitle.text = title
    }
}
