/*
 * Builds a paywall comparison panel: a header table with a feature-title column and two tier icon
 * columns, and a body table whose rows mark which tier includes each feature. The init block
 * inflates the layout, loads the background image, builds the header straight away and sets the
 * top margin. The body stays empty until bindPaywall runs. bindPaywall fills the shared rows list
 * from sale info, from product feature lists matched against help-text panels, or from a fixed
 * default list, then passes the body table to fillBodyTable. fillBodyTable builds every cell
 * through createTitleView and createIconView.
 */
package com.zendelix.showcase.community.paywall

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.text.bold
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.paywall.Paywall
import com.zendelix.sdk.objects.platformdata.ValueHelpText
import app.display.DimensionUtils
import app.display.HtmlUtils
import app.support.SubscriptionProduct

/**
 * A vertical-or-horizontal LinearLayout host whose children come from the inflated layout; all
 * tables are built in code rather than from an adapter.
 */
class PaywallComparePanelView(
    context: Context,
    attributeSet: AttributeSet?,
) :
    LinearLayout(context, attributeSet) {

    /**
     * Written only by bindPaywall and read by fillBodyTable; list order becomes row index, which
     * decides each row's background.
     */
    private var rows: MutableList<PaywallCompareRow> = mutableListOf()

    private var backgroundView: ImageView? = null
    private var topViewContainer: LinearLayout? = null
    private var placeholder: View? = null
    private var headerTable: TableLayout? = null
    private var bodyTable: TableLayout? = null

    init {
        // With this view passed as root, the layout is attached to this view and the returned view
        // is the root itself, so the lookups below search this view's children.
        val view = inflate(context, R.layout.list_item_paywall_carousel_compare, this)

        backgroundView = view.findViewById(R.id.background)
        backgroundView?.let {
            OAGlide.with(context).load(R.drawable.background_paywall_comparision_panel).into(it)
        }

        topViewContainer = view.findViewById(R.id.topView_container)
        placeholder = view.findViewById(R.id.placeholder)

        headerTable = view.findViewById(R.id.table_header)
        headerTable?.apply {
            // Column 0 is the feature title; making it shrinkable lets long titles wrap instead of
            // pushing the two icon columns off the edge.
            setColumnShrinkable(0, true)
        }
        headerTable?.let {
            // The header does not depend on paywall data, so it is built once here, before
            // bindPaywall is ever called.
            buildHeaderTable(it)
        }

        bodyTable = view.findViewById(R.id.table_body)
        bodyTable?.apply {
            setColumnShrinkable(0, true)
        }

        // Requires topView_container to exist and to sit in a FrameLayout parent; otherwise this
        // cast throws while the view is being constructed.
        val topViewLayoutParams = topViewContainer?.layoutParams as FrameLayout.LayoutParams
        // Offsets the top content by the action bar height so it starts below the toolbar.
        topViewLayoutParams.topMargin = DimensionUtils.getActionBarSize(context)
        topViewContainer?.layoutParams = topViewLayoutParams

        view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Appends one TableRow per entry in rows to the given table, in list order. Each row holds a
     * title cell and then the Pro and Pro+ checkmark cells. It does not remove rows already in the
     * table.
     */
    fun fillBodyTable(tableLayout: TableLayout) {
        rows.forEachIndexed { index, row ->
            val tableRow = TableRow(context).apply {
                gravity = Gravity.CENTER
                layoutParams = TableLayout.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT
                ).apply {
                    // 8dp above and below every body row.
                    setMargins(
                        0,
                        DimensionUtils.dpToPixelSize(context, 8F),
                        0, DimensionUtils.dpToPixelSize(context, 8F)
                    )
                }
                // The first row always gets a rounded drawable background. When bindPaywall added
                // a sale row, that row is first and is highlighted, so it gets the highlight
                // drawable.
                if (index == 0) {
                    background = ContextCompat.getDrawable(
                        context,
                        if (row.highlighted) R.drawable.paywall_compare_table_highlight_background
                        else R.drawable.paywall_compare_table_background
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Android Q and later, this stops automatic force-dark from recolouring
                        // the drawable.
                        isForceDarkAllowed = false
                    }
                } else if (index.mod(2) == 0) {
                    // Even indices after zero get a translucent blue, and odd rows stay clear,
                    // which gives stripes. For rows 0 to 4, row 0 gets the drawable, rows 1 and 3
                    // stay clear, and rows 2 and 4 are blue.
                    setBackgroundColor(ContextCompat.getColor(context, R.color.paywall_proplus_blue_alpha_40))
                }
            }

            // Zero width with weight 1 gives the title all the space left after the two fixed 64dp
            // icon columns.
            val titleColumnLayoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
            // Body icon cells are 64dp wide and 52dp tall; the header version uses 64dp by 64dp.
            val iconColumnLayoutParams = TableRow.LayoutParams(
                DimensionUtils.dpToPixelSize(context, 64F),
                DimensionUtils.dpToPixelSize(context, 52F)
            )

            // Create feature view
            val titleCell = createTitleView(
                title = row.title,
                textSize = tableRow.resources.getDimensionPixelSize(R.dimen.text_subtext).toFloat()
            )
            tableRow.addView(titleCell, titleColumnLayoutParams)

            // Create pro view
            val proCell = createIconView(
                iconRes = R.drawable.ic_checkmark_white_24dp,
                highlighted = row.highlighted,
            )
            // INVISIBLE rather than GONE keeps the cell's width, so checkmarks in later rows stay
            // lined up under the header icons.
            proCell.visibility = if (row.pro) View.VISIBLE else View.INVISIBLE
            tableRow.addView(proCell, iconColumnLayoutParams)

            // Create pro+ view
            val proPlusCell = createIconView(
                iconRes = R.drawable.ic_checkmark_white_24dp,
                highlighted = row.highlighted,
            )
            proPlusCell.visibility = if (row.proPlus) View.VISIBLE else View.INVISIBLE
            tableRow.addView(proPlusCell, iconColumnLayoutParams)

            // Added without extra params, so the MATCH_PARENT/WRAP_CONTENT params and 8dp margins
            // set on the row above are kept.
            tableLayout.addView(tableRow)
        }
    }

    /**
     * Builds the single header row: a medium-weight title, then Pro and Pro+ icons, each with a
     * label beneath it. The icon column widths match the 64dp columns used in the body.
     */
    fun buildHeaderTable(tableLayout: TableLayout) {
        val headerRow = TableRow(context).apply {
            gravity = Gravity.CENTER
            layoutParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Passed to createIconView as the icon size, so each header icon is drawn 36dp square.
        val headerPadding = DimensionUtils.dpToPixelSize(context, 36f)

        // LayoutParams here resolves to LinearLayout.LayoutParams. Its WRAP_CONTENT constant has
        // the same value as the TableRow one used in fillBodyTable.
        val titleColumnLayoutParams = TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        val iconColumnLayoutParams = TableRow.LayoutParams(
            DimensionUtils.dpToPixelSize(context, 64F),
            DimensionUtils.dpToPixelSize(context, 64F)
        )

        // Feature title cell

        val title = headerRow.resources.getString(R.string.paywal_comparison_title)
        // headerText = true switches the title to the sans-serif-medium typeface.
        val titleCell = createTitleView(
            title, true,
            textSize = headerRow.resources.getDimensionPixelSize(R.dimen.text_default).toFloat()
        )
        headerRow.addView(titleCell, titleColumnLayoutParams)

        // Pro icon cell
        val proCell = createIconView(
            R.drawable.ic_pro_white_24dp,
            R.string.landingpage_pro_box2_title,
            headerPadding
        )
        headerRow.addView(proCell, iconColumnLayoutParams)

        // Pro+ icon cell
        val proPlusCell = createIconView(
            R.drawable.ic_pro_plus_white_24dp,
            R.string.landingpage_pro_box3_title,
            headerPadding
        )
        headerRow.addView(proPlusCell, iconColumnLayoutParams)

        tableLayout.addView(headerRow)
    }

    /**
     * Returns a vertical, centred cell with 16dp left padding. The cell holds the icon and, when
     * textRes is given, a small white label under it. Header cells pass text and size; body cells
     * pass only highlighted.
     */
    fun createIconView(
        @DrawableRes iconRes: Int,
        @StringRes textRes: Int? = null,
        iconSize: Int? = null,
        highlighted: Boolean = false
    ): View {
        val cellPadding = DimensionUtils.dpToPixelSize(context, 16F)

        val cellLayout = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(cellPadding, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        val icon = ImageView(context).apply {
            // With no size given, the ImageView gets default wrap-content params from addView, so
            // the drawable's own size is used.
            if (iconSize != null) {
                layoutParams = LayoutParams(iconSize, iconSize)
            }
            setImageDrawable(ContextCompat.getDrawable(context, iconRes))
            // Highlighted rows tint the checkmark with the sale highlight colour instead of
            // showing the white drawable as it is.
            if (highlighted) {
                imageTintList = ContextCompat.getColorStateList(
                    context,
                    R.color.paywall_sale_highlight,
                )
            }
        }
        cellLayout.addView(icon)

        // Only header cells supply textRes; the 4dp top padding separates the label from the icon.
        if (textRes != null) {
            val textView = TextView(context).apply {
                text = resources.getString(textRes)
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(ContextCompat.getColor(context, R.color.oa_white))
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.text_small).toFloat()
                )
                setPadding(0, DimensionUtils.dpToPixelSize(context, 4f), 0, 0)
            }
            cellLayout.addView(textView)
        }

        return cellLayout
    }

    /**
     * Wraps a white, vertically centred TextView in a horizontal container. The container has 4dp
     * top and bottom padding and 8dp right padding; the text has 16dp left padding. textSize is in
     * pixels.
     */
    fun createTitleView(
        title: String,
        headerText: Boolean = false,
        textSize: Float
    ): View {
        val cellPadding = DimensionUtils.dpToPixelSize(context, 16f)
        val titleContainer = LinearLayout(context)
            .apply {
                layoutParams = LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
                )
                (layoutParams as LayoutParams).gravity = Gravity.CENTER_VERTICAL
                orientation = HORIZONTAL
                setPadding(
                    0,
                    DimensionUtils.dpToPixelSize(context, 4f),
                    DimensionUtils.dpToPixelSize(context, 8f),
                    DimensionUtils.dpToPixelSize(context, 4f)
                )
            }

        val titleTextView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.oa_white))

            if (headerText) {
                setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
            }

            // Callers pass getDimensionPixelSize results, so the size is applied as raw pixels,
            // not sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            text = title
            gravity = Gravity.CENTER_VERTICAL
            setPadding(cellPadding, 0, 0, 0)
        }
        titleContainer.addView(titleTextView)

        return titleContainer
    }

    /**
     * Builds rows and fills the body table. Data rows are added only when both panels and paywall
     * are non-null; otherwise only the default list below is used.
     */
    fun bindPaywall(
        panels: List<ValueHelpText>?,
        paywall: Paywall?,
        offerIds: List<String>?
    ) {
        if (panels != null && paywall != null) {
            // Pro comes before Pro+, and null products are dropped, so the rows for Pro features
            // come first.
            val products = listOfNotNull(paywall.pro, paywall.proPlus)

            var hasPro = false
            var hasProPlus = false
            // The sale row needs both non-null offerIds and non-null saleInfo. Each flag is true
            // when any offer ID equals that tier's product ID, and an empty list leaves both
            // false. For example, offerIds holding only the Pro ID puts a checkmark in the Pro
            // column of the sale row and leaves Pro+ empty.
            offerIds?.let { offerIds ->
                hasProPlus =
                    if (offerIds.isNotEmpty()) offerIds.any { offerId -> offerId == SubscriptionProduct.SUBSCRIPTION_PRO_PLUS.getProductId(context) } else false
                hasPro =
                    if (offerIds.isNotEmpty()) offerIds.any { offerId -> offerId == SubscriptionProduct.SUBSCRIPTION_PRO.getProductId(context) } else false

                paywall.saleInfo?.let {
                    rows.add(
                        PaywallCompareRow(
                            title = SpannableStringBuilder()
                                .bold {
                                    // The row title is the teaser title, a line separator, then
                                    // the teaser text. The HTML is reduced to plain text and its
                                    // line separators are removed, so the text fits on one line.
                                    append(it.teaserTitle)
                                }
                                .append(System.lineSeparator())
                                .append(
                                    HtmlUtils.fromHtml(it.teaserText)
                                        .toString()
                                        .replace(System.lineSeparator(), "")
                                )
                                .toString(),
                            pro = hasPro,
                            proPlus = hasProPlus,
                            highlighted = true
                        )
                    )
                }
            }

            for (product in products) {
                // Features of the Pro+ product get a checkmark only in the Pro+ column; features
                // of any other product get both. Each feature name is looked up in panels by name
                // and uses the first match's title. Names with no matching panel are skipped, and
                // a repeated name adds a repeated row.
                if (product.subscriptionInfo != null && SubscriptionProduct.fromId(product.subscriptionInfo.id) == SubscriptionProduct.SUBSCRIPTION_PRO_PLUS) {
                    product.subscriptionInfo?.featureList?.forEach { feature ->
                        panels.firstOrNull { it.name == feature }?.let {
                            rows.add(
                                PaywallCompareRow(
                                    title = it.title,
                                    pro = false,
                                    proPlus = true,
                                )
                            )
                        }
                    }

                } else {
                    product.subscriptionInfo?.featureList?.forEach { feature ->
                        panels.firstOrNull { it.name == feature }?.let {
                            rows.add(
                                PaywallCompareRow(
                                    title = it.title,
                                    pro = true,
                                    proPlus = true,
                                )
                            )
                        }
                    }
                }
            }
        }

        // Fallback to default list if no feature rows are present

        if (rows.none { !it.highlighted }) {
            // Runs when no non-highlighted row exists, meaning rows is empty or holds only the
            // sale row. With just a sale row, it stays at index 0 and the twelve defaults follow:
            // seven for both tiers and five for Pro+ only.
            val defaultRows = listOf(
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_ofline_maps),
                    pro = true,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_topo_maps),
                    pro = true,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_skyline),
                    pro = true,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_pelvanix),
                    pro = true,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_coordinates),
                    pro = true,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_discounts),
                    pro = true,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_3dvideo),
                    pro = true,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_3dvideo_proplus),
                    pro = false,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_extra_maps),
                    pro = false,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_curated_routes),
                    pro = false,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_weather_map),
                    pro = false,
                    proPlus = true,
                ),
                PaywallCompareRow(
                    title = resources.getString(R.string.paywall_comparison_3d_preview),
                    pro = false,
                    proPlus = true,
                )
            )
            // The defaults are appended, so any sale row added earlier stays first and keeps the
            // first-row highlight background.
            rows.addAll(defaultRows)
        }

        // The body is filled only if table_body was found; the header was already built in init.
        bodyTable?.let {
            fillBodyTable(it)
        }
    }

    /**
     * One body row. pro and proPlus control checkmark visibility, and highlighted selects the
     * first-row drawable and the icon tint. By default a row shows both checkmarks and is not
     * highlighted.
     */
    class PaywallCompareRow(
        val title: String,
        val pro: Boolean = true,
        val proPlus: Boolean = true,
        val highlighted: Boolean = false,
    )
}
